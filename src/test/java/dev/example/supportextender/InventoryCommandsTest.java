/*
 * Starts a server with HookTarget plus three loose jars: one without plugin.yml, one whose main
 * class is missing and one whose api-version is above the server. It then checks the status line,
 * the plugin inventory and its filters, the doctor report, per-plugin hook analysis, the versions
 * list, reload, and how admin-only and edition-only commands refuse.
 */
package dev.example.supportextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryCommandsTest {
    @TempDir
    Path directory;

    /** zSupportExtender, a hook plugin, a jar without plugin.yml, one without its main class, one with a too new api. */
    private TestServer serverWithJars() throws IOException {
        // Startup auto-map is left on, so HookTarget already has an advanced profile when the
        // tests run.
        TestServer server = new TestServer(directory)
                .plugin("HookTarget", "1.0.0", Fixtures.HookTarget.class)
                .jar("Loose.jar", null, new Object[] {"readme.txt", "no plugin here".getBytes(StandardCharsets.UTF_8)})
                .jar("Broken.jar", "name: Broken\nversion: 1.0.0\nmain: com.example.Missing\n")
                .jar("Future.jar", "name: Future\nversion: 1.0.0\nmain: com.example.Future\napi-version: '1.21'\n",
                        new Object[] {"com/example/Future.class", new byte[] {0}});
        server.start();
        return server;
    }

    @Test
    void statusLineForListAndUnknownWords() throws IOException {
        TestServer server = serverWithJars();
        // Base bridges show 0/0 because HookTarget gets only an advanced profile. The five jars
        // are the extender, HookTarget and the three loose jars.
        String status = "Server: 1.20.4 [working] | Edition: zSupportExtender 60% power | Base bridges: 0/0"
                + " | Advanced bridges: 1/1 | Plugin jars seen: 5\n";

        // An unknown subcommand prints just the status line, which is also how list begins.
        assertEquals(status, server.run("zsupportextender banana"));
        assertTrue(server.run("zsupportextender list").startsWith(status));
    }

    @Test
    void pluginsListsTiersAndFiltersIssuesAndLoaded() throws IOException {
        TestServer server = serverWithJars();

        String all = server.run("zsupportextender plugins");
        assertTrue(all.startsWith("Plugin inventory: 5 jar(s) scanned, showing 5 in mode all."), all);
        // A jar with no plugin.yml is still listed, with tier not-a-plugin, no api and
        // loaded=false.
        assertTrue(all.contains("- Loose | tier=not-a-plugin | score=5 | api=none | loaded=false | jar=Loose.jar"), all);
        assertTrue(all.contains("- HookTarget | tier=advanced-active |"), all);

        String issues = server.run("zsupportextender plugins issues");
        assertTrue(issues.contains("showing 3 in mode issues"), issues);
        // Both the missing main class and the too-new api-version put a jar in the repair-needed
        // tier.
        assertTrue(issues.contains("- Broken | tier=repair-needed |") && issues.contains("- Future | tier=repair-needed |"), issues);

        String loaded = server.run("zsupportextender plugins loaded");
        assertTrue(loaded.contains("showing 2 in mode loaded"), loaded);
        // Broken's main class is absent, so it never loads and is left out of the loaded view.
        assertFalse(loaded.contains("Broken"), loaded);
    }

    @Test
    void doctorCountsAndFlagsJarsNeedingRepair() throws IOException {
        TestServer server = serverWithJars();

        String report = server.run("zsupportextender doctor");
        // The loaded, needing-repair and unmapped counts match the filtered views above.
        assertTrue(report.startsWith("Doctor report:\n- jars scanned: 5\n- loaded plugins: 2\n- active bridges: 1\n"
                + "- profile-ready plugins: 1\n- plugins needing repair: 3\n- loaded but unmapped: 1\n"), report);
        assertTrue(report.contains("! Broken -> Plugin jar detected on disk. | Main class entry is missing or wrong."), report);
        assertTrue(report.contains("! Future -> Plugin jar detected on disk. | api-version is newer than this server target."), report);
        // A plugin with an active advanced bridge gets no repair line.
        assertFalse(report.contains("! HookTarget"), report);
    }

    @Test
    void aiListsCandidatesHooksAndRecommendations() throws IOException {
        TestServer server = serverWithJars();

        // The lowercase argument still finds HookTarget.
        String advice = server.run("zsupportextender ai hooktarget");
        assertTrue(advice.startsWith("AI analysis for HookTarget: tier=advanced-active"), advice);
        // The command-hook candidates include getCommand inherited from JavaPlugin, while automap
        // writes processCommand.
        assertTrue(advice.contains("- modern candidates: none\n- legacy candidates: onQuit, onPlayerDisconnect\n- join hooks: onLogin\n"
                + "- quit hooks: onQuit, onPlayerDisconnect\n- command hooks: processCommand, getCommand\n"), advice);
        assertTrue(advice.contains("+ Trial AI is limited to 60% power"), advice);
        assertEquals("Usage: /zsupportextender ai <plugin>\n", server.run("zsupportextender ai"));
        assertEquals("Plugin not found in scanned inventory: Nothing\n", server.run("zsupportextender ai Nothing"));
    }

    @Test
    void versionsShowsTrialRangeLastFortyAndServerStatus() {
        TestServer server = new TestServer(directory);
        server.start();

        String[] lines = server.run("zsupportextender versions").split("\n");
        assertEquals("zSupportExtender range: 1.19 to 26.1.2", lines[0]);
        assertEquals("26.1.2 = working", lines[1]);
        // The 43 lines are the range line, 40 version entries, the "more" line and the server
        // status line.
        assertEquals(43, lines.length);
        assertTrue(lines[41].matches("\\.\\.\\.and \\d+ more supported version entries\\."), lines[41]);
        assertEquals("Server 1.20.4 status: working", lines[42]);
    }

    @Test
    void reloadRereadsConfigForOpsOnly() throws IOException {
        TestServer server = new TestServer(directory);
        server.start();
        // The config is edited after start, so the change does not apply until reload.
        server.config("minPaperVersion: \"1.0.0\"", "minPaperVersion: \"1.20.0\"");
        server.run("join Bob");

        // Bob is not an op, so reload is refused and the old range stays in effect.
        assertEquals("[Bob] You need zsupportextender.admin permission.\n", server.run("as Bob zsupportextender reload"));
        assertTrue(server.run("zsupportextender versions").startsWith("zSupportExtender range: 1.19 to"));
        assertTrue(server.run("zsupportextender reload").endsWith("zSupportExtender reloaded.\n"));
        // After reload, the minimum 1.20.0 shows as the lower end 1.20.
        assertTrue(server.run("zsupportextender versions").startsWith("zSupportExtender range: 1.20 to 26.1.2\n"));
    }

    @Test
    void plusOnlyCommandsRefuseInTrialAfterThePermissionCheck() {
        TestServer server = new TestServer(directory);
        server.start();
        server.run("join Bob");

        // From the console both commands reach the edition check. From Bob they stop earlier at
        // the permission check, which shows that permission is checked first.
        assertEquals("Item/material deep fixing is available in zSupportExtender +++ only.\n", server.run("zsupportextender fixitems"));
        assertEquals("Built-in PlugMan is available in zSupportExtender +++ only.\n", server.run("zsupportextender plugman list"));
        assertEquals("[Bob] You need zsupportextender.admin permission.\n", server.run("as Bob zsupportextender fixitems"));
        assertEquals("[Bob] You need zsupportextender.admin permission.\n", server.run("as Bob zsupportextender plugman list"));
    }
}
