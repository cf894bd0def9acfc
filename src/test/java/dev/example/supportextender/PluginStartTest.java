/*
 * Starts a server from a temporary folder holding only the built plugin. From what the server
 * printed, it checks the startup log line, the config written on enable, and the replies to help
 * and tab completion.
 */
package dev.example.supportextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir
    Path directory;

    @Test
    void enablesWritesConfigAndAnswersHelpUnderBothNames() throws IOException {
        TestServer server = new TestServer(directory);
        String log = server.start();

        assertTrue(log.contains("[INFO] [zSupportExtender] zSupportExtender trial mode enabled at 60% power. Range 1.19.0 to 26.1.2."), log);
        assertTrue(server.configText().contains("edition: auto"));
        String help = server.run("zsupportextender help");
        assertTrue(help.startsWith("zSupportExtender commands:\n/zsupportextender\n"), help);
        // The bare command and the second label must print exactly the help text.
        assertEquals(help, server.run("zsupportextender"));
        assertEquals(help, server.run("supportextender"));
    }

    @Test
    void tabCompletesCommandWords() {
        TestServer server = new TestServer(directory);
        server.start();

        assertEquals("plugins, plugman\n", server.run("tab zsupportextender pl"));
        // The trailing space leaves an empty last argument, so every word that can follow plugins
        // is offered.
        assertEquals("all, issues, loaded\n", server.run("tab zsupportextender plugins "));
    }
}
