/*
 * Finds the base profile's target among the loaded plugins, then picks the join method from the
 * profile's mappings by the plugin's exact version string and binds it by reflection. Each step
 * that fails returns an inactive bridge whose status names the reason.
 */
package dev.example.supportextender.integration.baseplugin;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Binds a base profile to the loaded target plugin and the join method mapped to its version.
 */
public final class BasePluginBridgeFactory {
    private BasePluginBridgeFactory() {
    }

    public static BasePluginBridge create(SupportExtenderPlugin plugin, BridgeSettings settings) {
        Logger logger = plugin.getLogger();
        Plugin target = PluginRuntimeCompat.findPlugin(
                plugin.getServer().getPluginManager().getPlugins(), settings.pluginNameCandidates());
        if (target == null) {
            return new BasePluginBridge(null, null, "inactive, not loaded", logger);
        }
        if (!target.isEnabled()) {
            return new BasePluginBridge(target, null, "inactive, disabled", logger);
        }

        String version = PluginRuntimeCompat.pluginVersion(target);
        // The lookup is an exact string match: a mapping for "2.0" does not cover a running
        // "2.0.1", and that case reports no mapping.
        String methodName = settings.versionMappings().get(version);
        if (methodName == null) {
            return new BasePluginBridge(target, null, "inactive, no mapping for version " + version, logger);
        }
        // A mapped name must still exist on the target's class; otherwise the bridge stays
        // inactive, with that name in its status.
        Method method = PluginRuntimeCompat.findHook(target.getClass(), methodName);
        if (method == null) {
            return new BasePluginBridge(target, null, "inactive, method " + methodName + " not found", logger);
        }
        return new BasePluginBridge(target, method, "active, join -> " + methodName + " (version " + version + ")", logger);
    }
}
