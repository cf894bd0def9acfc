/*
 * Passes each joining player to three plugin methods in a fixed order: trial notice first, then
 * the plain join forward, then the advanced join forward.
 */
package dev.example.supportextender.listener;

import dev.example.supportextender.SupportExtenderPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class JoinForwardListener implements Listener {
    private final SupportExtenderPlugin plugin;

    public JoinForwardListener(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority makes this handler run after the handlers at every other priority for the
     * same join event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.sendTrialNotice(event.getPlayer());
        plugin.forwardJoin(event.getPlayer());
        plugin.forwardAdvancedJoin(event.getPlayer());
    }
}
