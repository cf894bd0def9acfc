package dev.example.supportextender.integration.baseplugin;

import java.util.List;

/**
 * Summary of one base auto-map run. changedConfig is true when config.yml was saved.
 */
public record AutoMapResult(
        int scannedPluginCount,
        int addedProfileCount,
        int updatedProfileCount,
        int addedVersionMappingCount,
        List<String> changedPluginNames,
        boolean changedConfig
) {
}
