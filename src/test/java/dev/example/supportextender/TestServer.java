/*
 * Builds a plugins folder in a test directory holding the compiled plugin as a jar, then drives a
 * StandInServer on it and hands back what the server printed. Extra plugin jars and config.yml
 * edits belong before start, which creates the server and reads the folder once; run and tick need
 * start first, since server is null until then. Start, run and tick each return only output
 * printed since the previous read, tracked by the shared read offset.
 */
package dev.example.supportextender;

import dev.example.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * A stand-in server with the built plugin (target/classes as a jar) in a temporary plugins folder,
 * and helpers to add plugin jars, edit config.yml and read what the server printed.
 */
final class TestServer {
    /**
     * This path is relative to the working directory, so the plugin must already be compiled there
     * when tests run.
     */
    static final Path CLASSES = Path.of("target/classes");

    final Path plugins;
    final Path config;
    StandInServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Count of characters of printed already returned by printed().
     */
    private int read;

    TestServer(Path directory) {
        plugins = directory.resolve("plugins");
        config = plugins.resolve("zSupportExtender/config.yml");
        try (Stream<Path> files = Files.walk(CLASSES)) {
            List<Object[]> entries = new ArrayList<>();
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Each regular file becomes an entry named by its path below target/classes, so
                // resources such as config.yml travel with the classes.
                entries.add(new Object[] {CLASSES.relativize(file).toString(), Files.readAllBytes(file)});
            }
            Files.createDirectories(plugins);
            writeJar(plugins.resolve("zsupportextender.jar"), entries);
        } catch (IOException exception) {
            // Wrapped so callers of the constructor need no throws clause.
            throw new UncheckedIOException(exception);
        }
    }

    /** A plugin jar whose plugin.yml names the given class, which is copied in from the test classes. */
    TestServer plugin(String name, String version, Class<?> main) throws IOException {
        // Turns the binary class name into a class-file path, e.g. a.b.Main becomes
        // a/b/Main.class; only this one file is copied.
        String entry = main.getName().replace('.', '/') + ".class";
        try (InputStream input = main.getClassLoader().getResourceAsStream(entry)) {
            // The version is quoted so that YAML keeps a value such as 1.0 as text rather than a
            // number.
            return jar(name + ".jar", "name: " + name + "\nversion: '" + version + "'\nmain: " + main.getName() + "\n",
                    new Object[] {entry, input.readAllBytes()});
        }
    }

    TestServer jar(String jarName, String pluginYml, Object[]... entries) throws IOException {
        List<Object[]> all = new ArrayList<>(List.of(entries));
        if (pluginYml != null) {
            // The descriptor goes first; a null one writes a jar with no plugin.yml at all.
            all.add(0, new Object[] {"plugin.yml", pluginYml.getBytes(StandardCharsets.UTF_8)});
        }
        writeJar(plugins.resolve(jarName), all);
        return this;
    }

    /** Replaces text in config.yml, writing the shipped one first when there is none yet. */
    TestServer config(String from, String to) throws IOException {
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.copy(CLASSES.resolve("config.yml"), config);
        }
        String text = Files.readString(config);
        // A missing match throws, so an edit that no longer fits the shipped text fails the test
        // instead of passing with the file unchanged.
        if (!text.contains(from)) {
            throw new IllegalArgumentException("config.yml has no " + from);
        }
        Files.writeString(config, text.replace(from, to));
        return this;
    }

    String start() {
        server = new StandInServer(plugins.toFile(), "1.20.4", new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        return printed();
    }

    /** Runs one console line and returns what it printed. */
    String run(String line) {
        server.console(line);
        return printed();
    }

    String tick(int ticks) {
        server.tick(ticks);
        return printed();
    }

    String printed() {
        String all = printed.toString(StandardCharsets.UTF_8);
        // For example, if 40 characters were returned earlier and 65 are now printed, the last 25
        // come back and read becomes 65.
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    String configText() throws IOException {
        return Files.readString(config);
    }

    private static void writeJar(Path jar, List<Object[]> entries) throws IOException {
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream output = new JarOutputStream(file)) {
            for (Object[] entry : entries) {
                output.putNextEntry(new JarEntry((String) entry[0]));
                output.write((byte[]) entry[1]);
                output.closeEntry();
            }
        }
    }
}
