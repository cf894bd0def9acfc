/*
 * Covers base bridges, meaning a version-to-method mapping that calls a plugin's join method. The
 * tests cover automap writing profiles and appending mappings per plugin version, profile states
 * in the list, join forwarding past a throwing target, the op notice timing, and the restart
 * command with its failure fallback. Each test owns a fresh temporary folder.
 */
package dev.example.supportextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseBridgeTest {
    /**
     * Despite its name this holds the on form of the startup auto-map switch. Replacing it with
     * the "false" text is what turns the startup run off.
     */
    private static final String NO_STARTUP_MAP = "runOnStartup: true\n  restartAfterStartupAutoMap";

    @TempDir
    Path directory;

    /**
     * The offline-mode player id for a name, used to match the UUID a join hook logs.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void automapWritesAProfileOnceAndAppendsAMappingForANewVersion() throws IOException {
        TestServer server = new TestServer(directory).plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class)
                .config(NO_STARTUP_MAP, "runOnStartup: false\n  restartAfterStartupAutoMap");
        server.start();

        String report = server.run("zsupportextender automap");
        assertTrue(report.contains("Auto-map scanned 1 plugins, changed 1 profile(s), and added 1 mapping/hook(s).\n+ JoinTarget\n"), report);
        // A base profile sits at top level, with each mapping written as version=method.
        assertTrue(server.configText().contains("  JoinTarget:\n    plugin: JoinTarget\n    aliases: []\n    versionMappings:\n    - 2.0.0=onPlayerJoin\n"),
                server.configText());
        assertTrue(server.run("zsupportextender list").contains("- JoinTarget: active, join -> onPlayerJoin (version 2.0.0)\n"));
        // Running automap again with the same version finds nothing new and changes nothing.
        assertTrue(server.run("zsupportextender automap").contains("Auto-map scanned 1 plugins, changed 0 profile(s), and added 0 mapping/hook(s).\n"));

        server.run("stop");
        // Restarting on the same folder with JoinTarget at 2.1.0 makes automap append a second
        // mapping and keep the 2.0.0 one.
        server.plugin("JoinTarget", "2.1.0", Fixtures.JoinTarget.class).start();
        assertTrue(server.run("zsupportextender automap").contains("Auto-map scanned 1 plugins, changed 1 profile(s), and added 1 mapping/hook(s).\n"));
        assertTrue(server.configText().contains("    - 2.0.0=onPlayerJoin\n    - 2.1.0=onPlayerJoin\n"), server.configText());
    }

    @Test
    void automapRunsAtStartupAndWritesNothingWhenDisabled() throws IOException {
        TestServer server = new TestServer(directory).plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class);
        // With the config untouched, auto-map runs at startup and logs its result.
        assertTrue(server.start().contains("Auto-map changed 1 profile(s), including 1 new mappings/hooks: JoinTarget"));

        // A separate subfolder gives this second server its own config file.
        TestServer disabled = new TestServer(directory.resolve("off")).plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class)
                .config("autoMap:\n  enabled: true", "autoMap:\n  enabled: false");
        disabled.start();
        // When auto-map is disabled, scanning covers no plugins and config.yml gains no JoinTarget
        // profile.
        assertTrue(disabled.run("zsupportextender automap").contains("Auto-map scanned 0 plugins, changed 0 profile(s)"));
        assertFalse(disabled.configText().contains("JoinTarget"));
    }

    @Test
    void joinForwardsToEveryBridgeEvenAfterOneThrows() throws IOException {
        TestServer server = new TestServer(directory)
                .plugin("Boom", "1.0.0", Fixtures.ThrowingTarget.class)
                .plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class)
                .plugin("LegacyTarget", "1.0.0", Fixtures.LegacyTarget.class);
        server.start();

        String joined = server.run("join Steve");
        int thrown = joined.indexOf("[WARNING] [zSupportExtender] Bridge call Boom#onPlayerJoin failed: java.lang.IllegalStateException: boom in join");
        assertTrue(thrown >= 0, joined);
        // JoinTarget's line comes after Boom's warning, so a throw in one bridge does not stop the
        // next. LegacyTarget's onJoin gets the Player object itself.
        assertTrue(joined.indexOf("[INFO] [JoinTarget] onPlayerJoin " + uuid("Steve") + " Steve\n") > thrown, joined);
        assertTrue(joined.contains("[INFO] [LegacyTarget] onJoin Steve\n"), joined);
        // Steve is not an op, so 40 ticks pass with no trial notice.
        assertFalse(server.tick(40).contains("trial"));
    }

    @Test
    void opsGetTheTrialNoticeFortyTicksAfterJoining() {
        TestServer server = new TestServer(directory);
        server.start();
        // The op flag joins Alex as an operator. The notice then arrives exactly on tick 40: the
        // first 39 ticks output nothing.
        server.run("join Alex op");

        assertEquals("", server.tick(39));
        assertEquals("[Alex] zSupportExtender : You are running on zSupportExtender trial update to premium for plugin 100% power\n",
                server.tick(1));
    }

    @Test
    void listShowsEachProfileStateAndFollowsPluginDisableAndEnable() throws IOException {
        TestServer server = new TestServer(directory)
                .plugin("Boom", "2.0.0", Fixtures.ThrowingTarget.class)
                .plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class)
                .plugin("LegacyTarget", "2.0.0", Fixtures.LegacyTarget.class)
                .config(NO_STARTUP_MAP, "runOnStartup: false\n  restartAfterStartupAutoMap")
                .config("bridgeProfiles: {}", "bridgeProfiles:\n"
                        + "  join-target:\n    plugin: ''\n    aliases: [JoinTarget]\n    versionMappings: ['2.0.0=onPlayerJoin']\n"
                        + "  Ghost:\n    versionMappings: ['1.0=onJoin']\n"
                        + "  Legacy:\n    plugin: LegacyTarget\n    versionMappings: ['1.0.0=onJoin', 'broken', '2.0.0=']\n"
                        + "  Broken:\n    plugin: Boom\n    versionMappings: ['2.0.0=nothingHere']\n");
        server.start();

        String list = server.run("zsupportextender list");
        // Only join-target is active, which gives 1 of 4.
        assertTrue(list.contains("| Base bridges: 1/4 |"), list);
        // Each line is labelled with the profile's plugin value when one is set, and with its key
        // otherwise.
        assertTrue(list.endsWith("- join-target: active, join -> onPlayerJoin (version 2.0.0)\n- Ghost: inactive, not loaded\n"
                + "- LegacyTarget: inactive, no mapping for version 2.0.0\n- Boom: inactive, method nothingHere not found\n"), list);

        PluginManager plugins = server.server.getPluginManager();
        Plugin target = plugins.getPlugin("JoinTarget");
        plugins.disablePlugin(target);
        // The list reads the plugin's current state, so disabling and then enabling the plugin
        // changes the line at once.
        assertTrue(server.run("zsupportextender list").contains("- join-target: inactive, disabled\n"));
        plugins.enablePlugin(target);
        assertTrue(server.run("zsupportextender list").contains("- join-target: active,"));

        // Repairing a disabled plugin is Plus-only: in the trial nothing re-enables it.
        plugins.disablePlugin(plugins.getPlugin("Boom"));
        // Sixty ticks pass without any repair attempt, and Boom stays disabled.
        assertFalse(server.tick(60).contains("Auto-repair"));
        assertFalse(plugins.getPlugin("Boom").isEnabled());
    }

    @Test
    void automapRestartDispatchesTheRestartCommandOnce() throws IOException {
        TestServer server = new TestServer(directory);
        server.start();

        assertTrue(server.run("zsupportextender automap restart").endsWith("\nServer restart scheduled to apply generated mappings.\n"));
        // While a restart is pending, a second request is refused instead of being scheduled
        // twice.
        assertTrue(server.run("zsupportextender automap restart").endsWith("\nRestart already scheduled. Wait for the restart cycle.\n"));
        // The restart runs on tick 20, so after 19 ticks the server is still up.
        server.tick(19);
        assertTrue(server.server.isRunning());
        assertTrue(server.tick(1).contains("This stand-in cannot restart by itself; stopping."));
        assertFalse(server.server.isRunning());
    }

    @Test
    void failedRestartCommandIsLoggedThenRetriedOrShutsDown() throws IOException {
        // Swaps in a restart command the server does not know, so dispatching it fails.
        TestServer server = new TestServer(directory).config("restartCommand: \"restart\"", "restartCommand: \"reboot-now\"");
        server.start();
        server.run("zsupportextender automap restart");

        assertTrue(server.tick(20).contains("[WARNING] [zSupportExtender] Restart command 'reboot-now' failed. Check if your restart plugin is installed."));
        assertTrue(server.server.isRunning());
        assertTrue(server.run("zsupportextender automap restart").endsWith("\nServer restart scheduled to apply generated mappings.\n"));

        // The edited config takes effect only after reload. After that, a failed restart command
        // shuts the server down.
        server.config("hardShutdownIfRestartCommandFails: false", "hardShutdownIfRestartCommandFails: true");
        server.run("zsupportextender reload");
        assertTrue(server.tick(20).contains("Falling back to hard shutdown."));
        assertFalse(server.server.isRunning());
    }
}
