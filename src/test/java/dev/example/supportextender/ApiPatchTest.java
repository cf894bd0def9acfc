/*
 * Builds a plugins folder with one jar above the default API target, one below it and one without
 * plugin.yml. It checks that patchapi rewrites only the api-version value, keeps a backup and the
 * other entries, honours a given or invalid target, and respects the enabled, startup and restart
 * switches. The last test calls the patcher directly to cover exclusions and a jar that cannot be
 * read.
 */
package dev.example.supportextender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.example.supportextender.integration.apipatch.PluginApiPatchResult;
import dev.example.supportextender.integration.apipatch.PluginApiVersionPatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiPatchTest {
    /**
     * CRLF endings, double quotes and a trailing comment are all present, so the test can prove
     * that only the quoted version text changes and every other byte of the file stays the same.
     */
    private static final String FUTURE_YML = "name: Future\r\nversion: 1.0.0\r\napi-version: \"1.21\" # newest\r\nmain: com.example.Future\r\n";
    /**
     * The bytes of a non-plugin.yml entry, which must come through the rewrite unchanged.
     */
    private static final byte[] CLASS_BYTES = {1, 2, 3};

    @TempDir
    Path directory;

    /**
     * Each Object[] pairs an entry path with its bytes. A null plugin.yml gives a jar with no
     * descriptor.
     */
    private TestServer serverWithJars() throws IOException {
        return new TestServer(directory)
                .jar("Future.jar", FUTURE_YML, new Object[] {"com/example/Future.class", CLASS_BYTES})
                .jar("Current.jar", "name: Current\nmain: com.example.Current\napi-version: 1.19\n")
                .jar("Loose.jar", null, new Object[] {"data.txt", CLASS_BYTES});
    }

    /**
     * Reads one entry as UTF-8. The try-with-resources closes the jar before the next check
     * touches the same file.
     */
    private static String entry(Path jar, String name) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            return new String(file.getInputStream(file.getJarEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void patchapiLowersNewerApiVersionKeepingBackupAndOtherEntries() throws IOException {
        TestServer server = serverWithJars();
        server.start();

        String report = server.run("zsupportextender patchapi");
        // The default target is 1.20. Of the three jars, two have a plugin.yml; Future (1.21) is
        // lowered and Current (1.19) is already at or below the target and is skipped.
        assertEquals("Patch API target 1.20 | scanned jars: 3 | plugin jars: 2 | patched: 1 | skipped: 1 | errors: 0\n"
                + "+ Future\nRun /zsupportextender patchapi 1.20 restart to restart.\n", report);
        Path jar = server.plugins.resolve("Future.jar");
        assertEquals(FUTURE_YML.replace("\"1.21\"", "\"1.20\""), entry(jar, "plugin.yml"));
        try (JarFile file = new JarFile(jar.toFile())) {
            assertArrayEquals(CLASS_BYTES, file.getInputStream(file.getJarEntry("com/example/Future.class")).readAllBytes());
        }
        // The backup keeps the jar's name with ".zse-api.bak" appended and holds the untouched
        // plugin.yml.
        assertEquals(FUTURE_YML, entry(server.plugins.resolve("Future.jar.zse-api.bak"), "plugin.yml"));
        // A second run finds Future already at 1.20, so both plugin jars are skipped.
        assertTrue(server.run("zsupportextender patchapi").contains("| patched: 0 | skipped: 2 |"));
    }

    @Test
    void patchapiTakesATargetAndRejectsAnInvalidOne() throws IOException {
        TestServer server = serverWithJars();
        server.start();

        assertEquals("API patcher is not active: Target API version is invalid. Use format like 1.19, 1.20, or 1.21.\n",
                server.run("zsupportextender patchapi banana"));
        // 1.18.2 is reported as target 1.18, which is below both 1.19 and 1.21, so both plugin
        // jars are patched.
        assertTrue(server.run("zsupportextender patchapi 1.18.2").startsWith("Patch API target 1.18 | scanned jars: 3"
                + " | plugin jars: 2 | patched: 2 | skipped: 0 | errors: 0\n+ Current\n+ Future\n"));
        // The unquoted 1.19 becomes a single-quoted '1.18', while Future's double quotes stay
        // double.
        assertTrue(entry(server.plugins.resolve("Current.jar"), "plugin.yml").contains("api-version: '1.18'\n"));
    }

    @Test
    void patchapiReportsNotActiveWhenDisabled() throws IOException {
        TestServer server = serverWithJars().config("apiPatcher:\n  enabled: true", "apiPatcher:\n  enabled: false");
        server.start();

        assertEquals("API patcher is not active: apiPatcher.enabled is false in config.yml.\n", server.run("zsupportextender patchapi"));
    }

    @Test
    void patchapiRestartSchedulesTheRestartAfterAPatch() throws IOException {
        TestServer server = serverWithJars();
        server.start();

        String report = server.run("zsupportextender patchapi 1.20 restart");
        assertTrue(report.contains("+ Future\n") && report.endsWith("\nServer restart scheduled to apply patched plugin jars.\n"), report);
        // The scheduled restart fires on the 20th tick after the command.
        assertTrue(server.tick(20).contains("This stand-in cannot restart by itself; stopping."));
    }

    @Test
    void startupPatchRunsWhenEnabledInConfig() throws IOException {
        // Flips runOnStartup to true for the startup patch before start, so the startup output
        // itself names the patched jar.
        TestServer server = serverWithJars().config("runOnStartup: false\n  restartAfterStartupPatch", "runOnStartup: true\n  restartAfterStartupPatch");

        assertTrue(server.start().contains("[WARNING] [zSupportExtender] Startup API patch modified 1 plugin jar(s) for target API 1.20: Future"));
    }

    @Test
    void patcherSkipsExcludedJarsAndGoesOnAfterABrokenOne() throws IOException {
        // Broken.jar is first written as a jar and then overwritten with three raw bytes, so it
        // can no longer be opened as a zip.
        TestServer server = serverWithJars().jar("Broken.jar", null);
        Files.write(server.plugins.resolve("Broken.jar"), CLASS_BYTES);

        // Loose.jar is left out by the lowercase "loose" entry, which brings the scan to 3 jars.
        // With false as the third argument, no backup file is written.
        PluginApiPatchResult result = PluginApiVersionPatcher.patch(server.plugins.toFile(), "1.20", false,
                List.of("ZSUPPORT", "loose"), Logger.getAnonymousLogger());
        assertEquals(3, result.scannedJarCount());
        assertEquals(List.of("Future"), result.patchedPlugins());
        assertEquals(1, result.errors().size());
        assertTrue(result.errors().get(0).startsWith("Broken.jar: "), result.errors().get(0));
        assertTrue(Files.notExists(server.plugins.resolve("Future.jar.zse-api.bak")));
    }
}
