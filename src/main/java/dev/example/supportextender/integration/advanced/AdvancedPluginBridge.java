/*
 * Holds a target plugin and up to three reflected hooks and forwards player events to them. Every
 * call goes through PluginRuntimeCompat.invoke with the player and a text argument: join and quit
 * pass the player's name, while command passes the full command line.
 */
package dev.example.supportextender.integration.advanced;

import dev.example.supportextender.integration.shared.PluginRuntimeCompat;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Forwards joins, quits and commands to the hooks bound on a target plugin. Made by
 * AdvancedPluginBridgeFactory; each hook is null when it was not bound.
 */
public final class AdvancedPluginBridge {
    private final Plugin target;
    private final Method joinHook;
    private final Method quitHook;
    private final Method commandHook;
    private final String status;
    private final Logger logger;

    AdvancedPluginBridge(Plugin target, Method joinHook, Method quitHook, Method commandHook, String status, Logger logger) {
        this.target = target;
        this.joinHook = joinHook;
        this.quitHook = quitHook;
        this.commandHook = commandHook;
        this.status = status;
        this.logger = logger;
    }

    /**
     * Active as soon as any one hook is bound; a bridge that has a target but no hooks, as for a
     * disabled plugin, reports inactive.
     */
    public boolean isActive() {
        return joinHook != null || quitHook != null || commandHook != null;
    }

    public void onPlayerJoin(Player player) {
        call(joinHook, player, player.getName());
    }

    public void onPlayerQuit(Player player) {
        call(quitHook, player, player.getName());
    }

    public void onPlayerCommand(Player player, String commandLine) {
        call(commandHook, player, commandLine);
    }

    public String status() {
        return status;
    }

    /**
     * An unbound hook turns the event into a no-op, so callers can forward every event without
     * checking which hooks exist.
     */
    private void call(Method hook, Player player, String text) {
        if (hook != null) {
            PluginRuntimeCompat.invoke(target, hook, player, text, logger);
        }
    }
}
