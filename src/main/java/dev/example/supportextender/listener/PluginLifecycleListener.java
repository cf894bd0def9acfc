/*
 * Watches other plugins being enabled or disabled. When the affected plugin's name is one the
 * plugin watches, all bridges are reloaded. On disable, the plugin is then also passed to the
 * repair method.
 */
package dev.example.supportextender.listener;

import dev.example.supportextender.SupportExtenderPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

public final class PluginLifecycleListener implements Listener {
    private final SupportExtenderPlugin plugin;

    public PluginLifecycleListener(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        if (plugin.watchesPlugin(event.getPlugin().getName())) {
            plugin.reloadAllBridges();
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (plugin.watchesPlugin(event.getPlugin().getName())) {
            plugin.reloadAllBridges();
        }
        // Runs for every disabled plugin, watched or not, and only after any bridge reload above
        // has finished.
        plugin.repairDisabledPlugin(event.getPlugin());
    }
}
