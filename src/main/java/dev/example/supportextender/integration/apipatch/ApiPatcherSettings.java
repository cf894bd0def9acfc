/*
 * Reads the api-version patcher switches from config.yml into a record, with defaults for missing
 * keys.
 */
package dev.example.supportextender.integration.apipatch;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Settings for the api-version patcher, read from the apiPatcher section of config.yml.
 */
public record ApiPatcherSettings(
        boolean enabled,
        boolean runOnStartup,
        boolean restartAfterStartupPatch,
        boolean restartAfterPatchCommand,
        boolean backupOriginalJar,
        List<String> excludeJarNameContains
) {
    /**
     * Missing keys fall back to enabled and backup on, and startup run and both restarts off.
     * Blank exclude entries are dropped, because an empty string is contained in every jar name
     * and would exclude them all.
     */
    public static ApiPatcherSettings fromConfig(FileConfiguration config) {
        return new ApiPatcherSettings(
                config.getBoolean("apiPatcher.enabled", true),
                config.getBoolean("apiPatcher.runOnStartup", false),
                config.getBoolean("apiPatcher.restartAfterStartupPatch", false),
                config.getBoolean("apiPatcher.restartAfterPatchCommand", false),
                config.getBoolean("apiPatcher.backupOriginalJar", true),
                config.getStringList("apiPatcher.excludeJarNameContains").stream()
                        .filter(item -> !item.isBlank())
                        .toList()
        );
    }
}
