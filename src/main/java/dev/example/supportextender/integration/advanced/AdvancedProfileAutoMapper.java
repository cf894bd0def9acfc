/*
 * Scans the plugin inventory and asks the analysis for hook candidates on each loaded plugin other
 * than this one. For each hook kind it keeps the first candidate that findHook can bind on the
 * live plugin's class. A plugin with no matching profile gets a new profile under its own name,
 * while a matching profile only has its blank hook keys filled. Config is saved once at the end,
 * and only if something was set.
 */
package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.analysis.PluginAiAdvice;
import dev.example.supportextender.analysis.PluginInventoryEntry;
import dev.example.supportextender.integration.baseplugin.AutoMapSettings;
import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Writes an advanced profile, or its missing hooks, for every loaded plugin whose join, quit or
 * command hook the analysis finds and findHook can bind.
 */
public final class AdvancedProfileAutoMapper {
    private final SupportExtenderPlugin plugin;

    public AdvancedProfileAutoMapper(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    public AdvancedAutoMapResult generateAndPersistMissingProfiles(AutoMapSettings settings) {
        if (!settings.enabled()) {
            return new AdvancedAutoMapResult(0, 0, 0, 0, List.of(), false);
        }

        FileConfiguration config = plugin.getConfig();
        // Profiles are read once before the loop, so matching below uses this snapshot and does
        // not see profiles added earlier in the same run.
        List<AdvancedBridgeSettings> profiles = AdvancedBridgeProfileLoader.load(config);
        int scanned = 0;
        int added = 0;
        int updated = 0;
        int hooksAdded = 0;
        List<String> changed = new ArrayList<>();
        for (PluginInventoryEntry entry : plugin.scanPluginInventory()) {
            // Unloaded jars and this plugin itself are skipped and not counted as scanned.
            if (!entry.loaded() || entry.pluginName().equalsIgnoreCase(plugin.getName())) {
                continue;
            }
            scanned++;
            PluginAiAdvice advice = plugin.analyzePlugin(entry.pluginName());
            Plugin target = plugin.getServer().getPluginManager().getPlugin(entry.pluginName());
            // Both are needed: the candidates come from the advice, and findHook checks them
            // against the running plugin's class.
            if (advice == null || target == null) {
                continue;
            }

            // A join method the base bridge can forward is left to it, so no join is sent twice.
            List<String> joinCandidates = advice.advancedJoinCandidates().stream()
                    .filter(name -> !advice.modernCandidates().contains(name) && !advice.legacyCandidates().contains(name))
                    .toList();
            Map<String, String> found = new LinkedHashMap<>();
            putHook(found, "joinHook", target, joinCandidates);
            putHook(found, "quitHook", target, advice.advancedQuitCandidates());
            putHook(found, "commandHook", target, advice.advancedCommandCandidates());
            // With nothing bindable, the plugin counts as scanned but is left out of changed.
            if (found.isEmpty()) {
                continue;
            }

            // The first profile in config order whose candidate names match the plugin's name or
            // aliases wins.
            AdvancedBridgeSettings profile = profiles.stream()
                    .filter(candidate -> plugin.matchesPlugin(candidate.pluginNameCandidates(), entry.pluginName(), entry.aliases()))
                    .findFirst()
                    .orElse(null);
            int set = 0;
            if (profile == null) {
                String path = "advancedCompat.profiles." + entry.pluginName();
                config.set(path + ".plugin", entry.pluginName());
                config.set(path + ".aliases", entry.aliases());
                for (Map.Entry<String, String> hook : found.entrySet()) {
                    config.set(path + "." + hook.getKey(), hook.getValue());
                    set++;
                }
                added++;
            } else {
                String path = "advancedCompat.profiles." + profile.profileKey();
                for (Map.Entry<String, String> hook : found.entrySet()) {
                    String current = config.getString(path + "." + hook.getKey(), "");
                    // Only an absent or blank value is filled. For example, an existing quitHook
                    // "onLeave" stays, and a found joinHook fills an empty key, giving set = 1.
                    if (current == null || current.isBlank()) {
                        config.set(path + "." + hook.getKey(), hook.getValue());
                        set++;
                    }
                }
                // All the found hooks were already set, so this profile counts neither as updated
                // nor as changed.
                if (set == 0) {
                    continue;
                }
                updated++;
            }
            hooksAdded += set;
            changed.add(entry.pluginName());
        }

        // Every counted profile set at least one key, so this is true exactly when the config was
        // modified.
        boolean changedConfig = added + updated > 0;
        if (changedConfig) {
            plugin.saveConfig();
        }
        return new AdvancedAutoMapResult(scanned, added, updated, hooksAdded, List.copyOf(changed), changedConfig);
    }

    /**
     * The first candidate that findHook binds on the target's class becomes the hook.
     */
    private static void putHook(Map<String, String> found, String key, Plugin target, List<String> candidates) {
        candidates.stream()
                .filter(name -> PluginRuntimeCompat.findHook(target.getClass(), name) != null)
                .findFirst()
                .ifPresent(name -> found.put(key, name));
    }
}
