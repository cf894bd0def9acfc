package dev.example.supportextender.analysis;

import java.util.List;

/**
 * One scanned jar from the plugins folder, with its bridge state, score and tier.
 */
public record PluginInventoryEntry(
        String pluginName,
        String jarName,
        String pluginVersion,
        String apiVersion,
        List<String> aliases,
        boolean loaded,
        boolean pluginYmlPresent,
        boolean mainClassPresent,
        boolean apiPatchRecommended,
        boolean baseProfilePresent,
        boolean advancedProfilePresent,
        boolean activeBaseBridge,
        boolean activeAdvancedBridge,
        int confidenceScore,
        String supportTier,
        List<String> notes
) {
}
