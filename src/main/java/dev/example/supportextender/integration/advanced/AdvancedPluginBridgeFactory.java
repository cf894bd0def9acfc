/*
 * Looks up an advanced profile's target among the loaded plugins and looks for each configured
 * hook on the target's class. The result is wrapped in an AdvancedPluginBridge with a status text.
 * A missing or disabled target yields a bridge with no hooks, so it stays inactive.
 */
package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Binds an advanced profile's join, quit and command hooks on the loaded target plugin.
 */
public final class AdvancedPluginBridgeFactory {
    private AdvancedPluginBridgeFactory() {
    }

    public static AdvancedPluginBridge create(SupportExtenderPlugin plugin, AdvancedBridgeSettings settings) {
        Logger logger = plugin.getLogger();
        Plugin target = PluginRuntimeCompat.findPlugin(
                plugin.getServer().getPluginManager().getPlugins(), settings.pluginNameCandidates());
        if (target == null) {
            return new AdvancedPluginBridge(null, null, null, null, "inactive, not loaded", logger);
        }
        if (!target.isEnabled()) {
            return new AdvancedPluginBridge(target, null, null, null, "inactive, disabled", logger);
        }

        // Each hook is looked up on its own, so one missing name leaves the others bound; findHook
        // gets the configured name as is, blank included.
        Method join = PluginRuntimeCompat.findHook(target.getClass(), settings.joinHook());
        Method quit = PluginRuntimeCompat.findHook(target.getClass(), settings.quitHook());
        Method command = PluginRuntimeCompat.findHook(target.getClass(), settings.commandHook());
        // For example, a bound join "onJoin", no quit configured and a command name "handleCmd"
        // that is not found give "join=onJoin, quit=none, command=handleCmd not found".
        String hooks = "join=" + hookName(join, settings.joinHook())
                + ", quit=" + hookName(quit, settings.quitHook())
                + ", command=" + hookName(command, settings.commandHook());
        boolean active = join != null || quit != null || command != null;
        return new AdvancedPluginBridge(target, join, quit, command, (active ? "active, " : "inactive, ") + hooks, logger);
    }

    private static String hookName(Method hook, String configured) {
        if (hook != null) {
            return hook.getName();
        }
        return configured == null || configured.isBlank() ? "none" : configured + " not found";
    }
}
