package dev.example.supportextender.integration.baseplugin;

import java.util.List;
import java.util.Map;

/**
 * One base profile from bridgeProfiles: the target plugin, the names it may be loaded under, and
 * the join method to call for each plugin version.
 */
public record BridgeSettings(
        String profileKey,
        String targetPluginName,
        List<String> pluginNameCandidates,
        Map<String, String> versionMappings
) {
}
