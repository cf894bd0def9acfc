package dev.example.supportextender.analysis;

import java.util.List;

/**
 * The inventory row of one plugin with the method candidates found on its loaded class, best
 * first, and the recommendations for it.
 */
public record PluginAiAdvice(
        PluginInventoryEntry inventory,
        List<String> modernCandidates,
        List<String> legacyCandidates,
        List<String> advancedJoinCandidates,
        List<String> advancedQuitCandidates,
        List<String> advancedCommandCandidates,
        List<String> recommendations
) {
}
