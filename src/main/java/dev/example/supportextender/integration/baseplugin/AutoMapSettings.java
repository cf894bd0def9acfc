/*
 * Holds the auto-map switches and the restart settings that callers read after a run.
 */
package dev.example.supportextender.integration.baseplugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Settings for profile auto-mapping and the restart that may follow it, read from config.yml.
 */
public record AutoMapSettings(
        boolean enabled,
        boolean runOnStartup,
        boolean restartAfterStartupAutoMap,
        boolean restartAfterCommandAutoMap,
        String restartCommand,
        boolean hardShutdownIfRestartCommandFails
) {
    /**
     * Missing keys default to mapping on and run at startup, no restart after either kind of run,
     * the restart command "restart", and no hard shutdown when that command fails.
     */
    public static AutoMapSettings fromConfig(FileConfiguration config) {
        return new AutoMapSettings(
                config.getBoolean("autoMap.enabled", true),
                config.getBoolean("autoMap.runOnStartup", true),
                config.getBoolean("autoMap.restartAfterStartupAutoMap", false),
                config.getBoolean("autoMap.restartAfterCommandAutoMap", false),
                config.getString("autoMap.restartCommand", "restart"),
                config.getBoolean("autoMap.hardShutdownIfRestartCommandFails", false)
        );
    }
}
