package dev.example.supportextender.integration.baseplugin;

import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Forwards a player join to one method of a target plugin. Made by BasePluginBridgeFactory; the
 * target and method are null when the profile could not be bound, and status says why.
 */
public final class BasePluginBridge {
    private final Plugin target;
    private final Method joinMethod;
    private final String status;
    private final Logger logger;

    BasePluginBridge(Plugin target, Method joinMethod, String status, Logger logger) {
        this.target = target;
        this.joinMethod = joinMethod;
        this.status = status;
        this.logger = logger;
    }

    public boolean isActive() {
        return joinMethod != null;
    }

    public void onPlayerJoin(Player player) {
        if (joinMethod != null) {
            PluginRuntimeCompat.invoke(target, joinMethod, player, player.getName(), logger);
        }
    }

    public String status() {
        return status;
    }
}
