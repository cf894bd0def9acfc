/*
 * Turns each subsection of advancedCompat.profiles into an AdvancedBridgeSettings. It reuses the
 * base loader's name-candidate logic, so base and advanced profiles resolve their targets the same
 * way.
 */
package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the advanced profiles under advancedCompat.profiles in config.yml, in config order.
 */
public final class AdvancedBridgeProfileLoader {
    private AdvancedBridgeProfileLoader() {
    }

    public static List<AdvancedBridgeSettings> load(FileConfiguration config) {
        ConfigurationSection profiles = config.getConfigurationSection("advancedCompat.profiles");
        if (profiles == null) {
            return List.of();
        }

        List<AdvancedBridgeSettings> loaded = new ArrayList<>();
        // getKeys(false) returns only the direct children, so each key is one profile; a key whose
        // value is not a section is skipped.
        for (String key : profiles.getKeys(false)) {
            ConfigurationSection profile = profiles.getConfigurationSection(key);
            if (profile == null) {
                continue;
            }
            // The first candidate is the resolved target name and doubles as targetPluginName.
            // Missing hooks default to an empty string, which the settings record reads as no
            // hook.
            List<String> candidates = BridgeProfileLoader.pluginNameCandidates(profile, key);
            loaded.add(new AdvancedBridgeSettings(
                    key,
                    candidates.get(0),
                    candidates,
                    profile.getString("joinHook", ""),
                    profile.getString("quitHook", ""),
                    profile.getString("commandHook", "")
            ));
        }
        return List.copyOf(loaded);
    }
}
