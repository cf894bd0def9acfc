/*
 * Gives the main classes of the test plugins. Their public methods have the signatures automap and
 * the bridges look for, and each method logs its arguments so a test can assert the calls from
 * console output.
 */
package dev.example.supportextender;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main classes of the plugins the tests put beside zSupportExtender. Each logs what it was called
 * with, so a test reads the calls from the server's output.
 */
public final class Fixtures {
    private Fixtures() {
    }

    public static class JoinTarget extends JavaPlugin {
        /**
         * This signature is what base automap maps as the join method, with the UUID first and
         * then the name.
         */
        public void onPlayerJoin(UUID id, String name) {
            getLogger().info("onPlayerJoin " + id + " " + name);
        }
    }

    public static class LegacyTarget extends JavaPlugin {
        /**
         * A join method that takes only a Player.
         */
        public void onJoin(Player player) {
            getLogger().info("onJoin " + player.getName());
        }
    }

    /**
     * Has the same join signature as JoinTarget, so it is mapped the same way, but every call
     * throws. Its quit signature matches HookTarget's.
     */
    public static class ThrowingTarget extends JavaPlugin {
        public void onPlayerJoin(UUID id, String name) {
            throw new IllegalStateException("boom in join");
        }

        public void onQuit(Player player) {
            throw new IllegalStateException("boom in quit");
        }
    }

    public static class HookTarget extends JavaPlugin {
        /**
         * A join hook that takes only the player's id.
         */
        public void onLogin(UUID id) {
            getLogger().info("onLogin " + id);
        }

        public void onQuit(Player player) {
            getLogger().info("onQuit " + player.getName());
        }

        public void processCommand(Player player, String line) {
            getLogger().info("processCommand " + player.getName() + " " + line);
        }

        /**
         * A second Player-only method that is also a quit candidate; automap picks onQuit over it.
         */
        public void onPlayerDisconnect(Player player) {
            getLogger().info("onPlayerDisconnect " + player.getName());
        }
    }
}
