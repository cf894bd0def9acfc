package dev.example.supportextender.integration.apipatch;

import java.util.List;

/**
 * Summary of one api-version patch run. Counters and lists stay zero and empty when disabled.
 */
public record PluginApiPatchResult(
        boolean enabled,
        String targetApiVersion,
        int scannedJarCount,
        int pluginJarCount,
        int patchedCount,
        int skippedCount,
        List<String> patchedPlugins,
        List<String> errors,
        String note
) {
    /**
     * Disabled results carry the reason in note and report enabled as false.
     */
    public static PluginApiPatchResult disabled(String targetApiVersion, String note) {
        return new PluginApiPatchResult(false, targetApiVersion, 0, 0, 0, 0, List.of(), List.of(), note);
    }
}
