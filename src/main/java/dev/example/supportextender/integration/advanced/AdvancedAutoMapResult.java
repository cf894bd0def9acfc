package dev.example.supportextender.integration.advanced;

import java.util.List;

/**
 * Summary of one advanced auto-map run. changedConfig is true when config.yml was saved.
 */
public record AdvancedAutoMapResult(
        int scannedPluginCount,
        int addedProfileCount,
        int updatedProfileCount,
        int addedHookCount,
        List<String> changedPluginNames,
        boolean changedConfig
) {
}
