/*
 * Walks the scanned inventory, skipping unloaded jars and this plugin, and asks the analysis for a
 * join method on each plugin. A plugin without a matching profile gets a new bridgeProfiles entry
 * named after it, holding one mapping. A matching profile that lacks the plugin's current version
 * gets that mapping appended. The profiles passed in are matched as given and not refreshed, and
 * config is saved once if anything changed.
 */
package dev.example.supportextender.integration.baseplugin;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.analysis.PluginAiAdvice;
import dev.example.supportextender.analysis.PluginInventoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Writes a base profile, or a version mapping, for every loaded plugin whose join method the
 * analysis finds and that config.yml does not map yet.
 */
public final class PluginProfileAutoMapper {
    private final SupportExtenderPlugin plugin;

    public PluginProfileAutoMapper(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    public AutoMapResult generateAndPersistMissingProfiles(List<BridgeSettings> profiles, AutoMapSettings settings) {
        if (!settings.enabled()) {
            return new AutoMapResult(0, 0, 0, 0, List.of(), false);
        }

        FileConfiguration config = plugin.getConfig();
        int scanned = 0;
        int added = 0;
        int updated = 0;
        List<String> changed = new ArrayList<>();
        for (PluginInventoryEntry entry : plugin.scanPluginInventory()) {
            if (!entry.loaded() || entry.pluginName().equalsIgnoreCase(plugin.getName())) {
                continue;
            }
            scanned++;
            PluginAiAdvice advice = plugin.analyzePlugin(entry.pluginName());
            // Null advice and advice with no usable join candidate both skip the plugin.
            String joinMethod = advice == null ? null : joinMethod(advice);
            if (joinMethod == null) {
                continue;
            }

            // For example, version 1.4.2 and method onPlayerJoin give "1.4.2=onPlayerJoin", the
            // same form the loader splits at "=".
            String mapping = entry.pluginVersion() + "=" + joinMethod;
            BridgeSettings profile = profiles.stream()
                    .filter(candidate -> plugin.matchesPlugin(candidate.pluginNameCandidates(), entry.pluginName(), entry.aliases()))
                    .findFirst()
                    .orElse(null);
            if (profile == null) {
                String path = "bridgeProfiles." + entry.pluginName();
                config.set(path + ".plugin", entry.pluginName());
                config.set(path + ".aliases", entry.aliases());
                config.set(path + ".versionMappings", List.of(mapping));
                added++;
            } else if (!profile.versionMappings().containsKey(entry.pluginVersion())) {
                String path = "bridgeProfiles." + profile.profileKey() + ".versionMappings";
                // Mappings are re-read from config and appended to, so existing entries, including
                // any the loader skipped as malformed, are kept.
                List<String> mappings = new ArrayList<>(config.getStringList(path));
                mappings.add(mapping);
                config.set(path, mappings);
                updated++;
            } else {
                continue;
            }
            changed.add(entry.pluginName());
        }

        // Each added or updated profile carries exactly one new mapping.
        boolean changedConfig = added + updated > 0;
        if (changedConfig) {
            plugin.saveConfig();
        }
        return new AutoMapResult(scanned, added, updated, added + updated, List.copyOf(changed), changedConfig);
    }

    /**
     * The first modern, else legacy, candidate whose name also reads as a join hook.
     */
    private static String joinMethod(PluginAiAdvice advice) {
        // Modern candidates are tried before legacy ones, and only names also listed as advanced
        // join candidates qualify. For example, modern [onEnable, onJoin] with join candidates
        // [onJoin] gives onJoin.
        return Stream.concat(advice.modernCandidates().stream(), advice.legacyCandidates().stream())
                .filter(advice.advancedJoinCandidates()::contains)
                .findFirst()
                .orElse(null);
    }
}
