/*
 * Checks advanced bridges end to end: automap writes join, quit and command hooks for HookTarget
 * into advancedCompat profiles, fills in only the hooks a profile lacks, and writes nothing when
 * the section is disabled. Live events then reach each hook in turn, and a hook that throws is
 * logged without stopping the next one.
 */
package dev.example.supportextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdvancedBridgeTest {
    /**
     * These hold the on and off forms of the startup auto-map switch. Passing STARTUP_MAP as the
     * text to replace with NO_STARTUP_MAP turns the startup run off, so the automap command's
     * report shows every change.
     */
    private static final String STARTUP_MAP = "runOnStartup: true\n  restartAfterStartupAutoMap";
    private static final String NO_STARTUP_MAP = "runOnStartup: false\n  restartAfterStartupAutoMap";

    @TempDir
    Path directory;

    @Test
    void automapWritesHooksButLeavesBaseJoinsAndJavaPluginMethodsAlone() throws IOException {
        TestServer server = new TestServer(directory)
                .plugin("HookTarget", "1.0.0", Fixtures.HookTarget.class)
                .plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class)
                .config(STARTUP_MAP, NO_STARTUP_MAP);
        server.start();

        String report = server.run("zsupportextender automap");
        // Adds up to 4 items: JoinTarget gets one base version mapping, and HookTarget gets three
        // hooks (join, quit and command).
        assertTrue(report.contains("Auto-map scanned 2 plugins, changed 2 profile(s), and added 4 mapping/hook(s).\n+ JoinTarget\n+ HookTarget\n"), report);
        String config = server.configText();
        // onQuit is chosen as the quit hook over onPlayerDisconnect, and the inherited getCommand
        // is not chosen as the command hook.
        assertTrue(config.contains("  profiles:\n    HookTarget:\n      plugin: HookTarget\n      aliases: []\n"
                + "      joinHook: onLogin\n      quitHook: onQuit\n      commandHook: processCommand\n"), config);
        // JoinTarget's only method matches a base join, so it gets no advanced profile.
        assertFalse(config.contains("    JoinTarget:\n      plugin"), config);
        // A disconnect method is a quit hook, never the join method of a base profile.
        assertFalse(config.contains("  HookTarget:\n    plugin"), config);
        // The three jars seen are the two target plugins plus the extender's own jar.
        assertTrue(server.run("zsupportextender list advanced").endsWith("| Advanced bridges: 1/1 | Plugin jars seen: 3\n"
                + "- HookTarget: active, join=onLogin, quit=onQuit, command=processCommand\n"));
    }

    @Test
    void automapFillsTheHooksAProfileLacks() throws IOException {
        TestServer server = new TestServer(directory)
                .plugin("HookTarget", "1.0.0", Fixtures.HookTarget.class)
                .config(STARTUP_MAP, NO_STARTUP_MAP)
                .config("  profiles: {}", "  profiles:\n    hooks:\n      plugin: hook-target\n      joinHook: onLogin\n      quitHook: ''\n");
        server.start();

        // The profile key "hooks" points at "hook-target", and it still resolves to HookTarget.
        // The list line is labelled by the plugin value, and the empty quitHook counts as none.
        assertTrue(server.run("zsupportextender list advanced").endsWith("- hook-target: active, join=onLogin, quit=none, command=none\n"));
        // Adds 2: the quit and command hooks. The existing join hook onLogin is kept as it is.
        assertTrue(server.run("zsupportextender automap").contains("changed 1 profile(s), and added 2 mapping/hook(s).\n+ HookTarget\n"));
        assertTrue(server.configText().contains("    hooks:\n      plugin: hook-target\n      joinHook: onLogin\n      quitHook: onQuit\n"
                + "      commandHook: processCommand\n"), server.configText());
    }

    @Test
    void disabledAdvancedCompatWritesAndLoadsNoProfile() throws IOException {
        TestServer server = new TestServer(directory)
                .plugin("HookTarget", "1.0.0", Fixtures.HookTarget.class)
                .config("advancedCompat:\n  enabled: true\n  profiles: {}",
                        "advancedCompat:\n  enabled: false\n  profiles:\n    Kept:\n      plugin: HookTarget\n      joinHook: onLogin\n");
        server.start();

        // With advancedCompat disabled, automap writes no advanced profile. The list shows 0/0
        // with only the extender and HookTarget jars seen, and the Kept profile is never loaded.
        assertTrue(server.run("zsupportextender automap").contains("changed 0 profile(s), and added 0 mapping/hook(s)."));
        assertTrue(server.run("zsupportextender list advanced").endsWith("| Advanced bridges: 0/0 | Plugin jars seen: 2\n"));
        // Once the server's own join line is stripped nothing is left, which shows the Kept
        // profile's onLogin was never called.
        assertEquals("", server.run("join Steve").replaceAll("(?m)^Steve joined the game\n", ""));
    }

    @Test
    void hooksGetJoinQuitAndCommandAndOneThrowingHookStopsNoOther() throws IOException {
        TestServer server = new TestServer(directory)
                .plugin("Boom", "1.0.0", Fixtures.ThrowingTarget.class)
                .plugin("HookTarget", "1.0.0", Fixtures.HookTarget.class)
                .plugin("JoinTarget", "2.0.0", Fixtures.JoinTarget.class);
        server.start();
        // The player's offline-mode id is the name-based UUID of "OfflinePlayer:" plus the name,
        // which is the id the hooks receive.
        String id = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

        String joined = server.run("join Steve");
        assertTrue(joined.contains("[INFO] [HookTarget] onLogin " + id + "\n"), joined);
        // With limit -1, split keeps trailing empty parts, so length minus one counts occurrences.
        // Exactly one means only JoinTarget logged it; Boom's method of the same name throws
        // without logging.
        assertEquals(1, joined.split("onPlayerJoin " + id, -1).length - 1, joined);

        String command = server.run("as Steve spawn now");
        // The hook sees the raw line before the server's "Unknown command" reply, because
        // forwarding happens at command preprocess.
        assertEquals("[INFO] [HookTarget] processCommand Steve /spawn now\n[Steve] Unknown command\n", command);

        String quit = server.run("quit Steve");
        // Boom is the first quit hook to run. Its warning shows the exception the method threw,
        // and HookTarget's onQuit is still logged after it.
        int thrown = quit.indexOf("[WARNING] [zSupportExtender] Bridge call Boom#onQuit failed: java.lang.IllegalStateException: boom in quit");
        assertTrue(thrown >= 0, quit);
        assertTrue(quit.indexOf("[INFO] [HookTarget] onQuit Steve\n") > thrown, quit);
    }
}
