package dev.example.supportextender.integration.baseplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the base profiles under bridgeProfiles in config.yml, in config order.
 */
public final class BridgeProfileLoader {
    private BridgeProfileLoader() {
    }

    public static List<BridgeSettings> load(FileConfiguration config) {
        ConfigurationSection profiles = config.getConfigurationSection("bridgeProfiles");
        if (profiles == null) {
            return List.of();
        }

        List<BridgeSettings> loaded = new ArrayList<>();
        for (String key : profiles.getKeys(false)) {
            ConfigurationSection profile = profiles.getConfigurationSection(key);
            if (profile == null) {
                continue;
            }
            // Mappings are a list of "version=method" because a config path splits a key at its
            // dots. An entry without "=" or with a blank side is skipped.
            Map<String, String> mappings = new LinkedHashMap<>();
            for (String mapping : profile.getStringList("versionMappings")) {
                int split = mapping.indexOf('=');
                String version = split < 0 ? "" : mapping.substring(0, split).trim();
                String method = split < 0 ? "" : mapping.substring(split + 1).trim();
                if (!version.isEmpty() && !method.isEmpty()) {
                    mappings.put(version, method);
                }
            }
            List<String> candidates = pluginNameCandidates(profile, key);
            loaded.add(new BridgeSettings(key, candidates.get(0), candidates, Map.copyOf(mappings)));
        }
        return List.copyOf(loaded);
    }

    /**
     * The target name (the profile key when "plugin" is missing or blank) comes first, then the
     * aliases. Blanks and names that normalize to a key already listed are dropped.
     */
    public static List<String> pluginNameCandidates(ConfigurationSection profile, String profileKey) {
        String target = profile.getString("plugin", profileKey);
        List<String> names = new ArrayList<>();
        names.add(target == null || target.isBlank() ? profileKey : target);
        names.addAll(profile.getStringList("aliases"));

        Set<String> seen = new HashSet<>();
        List<String> candidates = new ArrayList<>();
        for (String name : names) {
            if (!name.isBlank() && seen.add(normalizedPluginKey(name))) {
                candidates.add(name.trim());
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * "My-Plugin", "my plugin" and "MYPLUGIN" all give "myplugin".
     */
    public static String normalizedPluginKey(String name) {
        if (name == null) {
            return "";
        }
        return name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]", "");
    }
}
