/*
 * Lists the jars directly in the plugins folder and reads each jar's plugin.yml. When the declared
 * api-version is newer than the target, it rewrites that one value and rebuilds the jar with the
 * new plugin.yml. Jars without plugin.yml are not counted as plugin jars, and jars whose version
 * is missing, zero or not newer count as skipped. Everything is gathered into a
 * PluginApiPatchResult that lists patched plugin names and per-jar errors.
 */
package dev.example.supportextender.integration.apipatch;

import dev.example.supportextender.analysis.PluginIntelligenceService;
import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Lowers the api-version in plugin.yml of top-level plugin jars that declare one newer than the
 * target. Each jar is handled on its own, so one failure is added to errors and the rest still run.
 */
public final class PluginApiVersionPatcher {
    private PluginApiVersionPatcher() {
    }

    public static PluginApiPatchResult patch(
            File pluginsDirectory,
            String targetApiVersion,
            boolean backupOriginalJar,
            List<String> excludeJarNameContains,
            Logger logger
    ) {
        SemanticVersion target = SemanticVersion.parse(targetApiVersion);
        // listFiles returns null when the path is not a readable directory, which gives an empty
        // run instead of an exception.
        File[] files = pluginsDirectory.listFiles();
        // Only regular files ending in .jar count, ignoring case, and a jar is dropped when its
        // name contains any exclude entry, also ignoring case. Sorting by name fixes the order, so
        // the patched and error lists come out alphabetical.
        List<File> jars = files == null ? List.of() : Arrays.stream(files)
                .filter(File::isFile)
                .filter(file -> file.getName().toLowerCase(Locale.ROOT).endsWith(".jar"))
                .filter(file -> excludeJarNameContains.stream().noneMatch(exclude ->
                        file.getName().toLowerCase(Locale.ROOT).contains(exclude.toLowerCase(Locale.ROOT))))
                .sorted(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();

        int pluginJars = 0;
        int skipped = 0;
        List<String> patched = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (File jar : jars) {
            try {
                String pluginYml = readPluginYml(jar);
                if (pluginYml == null) {
                    continue;
                }
                pluginJars++;
                String patchedYml = patchedPluginYml(pluginYml, targetApiVersion, target);
                if (patchedYml == null) {
                    skipped++;
                    continue;
                }
                rewriteJar(jar.toPath(), patchedYml, backupOriginalJar);
                patched.add(pluginName(pluginYml, jar.getName()));
            } catch (IOException | RuntimeException exception) {
                errors.add(jar.getName() + ": " + exception.getMessage());
                logger.warning("API version patch failed for " + jar + ": " + exception);
            }
        }

        // The scanned count includes jars without plugin.yml and jars that failed; the plugin jar
        // count leaves out only those without plugin.yml.
        return new PluginApiPatchResult(
                true,
                targetApiVersion,
                jars.size(),
                pluginJars,
                patched.size(),
                skipped,
                List.copyOf(patched),
                List.copyOf(errors),
                "Patched api-version in plugin.yml of plugin jars newer than the target."
        );
    }

    private static String readPluginYml(File jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            // Only a plugin.yml at the jar root counts, and null marks the jar as not a plugin.
            JarEntry entry = jarFile.getJarEntry("plugin.yml");
            if (entry == null) {
                return null;
            }
            try (InputStream input = jarFile.getInputStream(entry)) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Only the value on the first api-version line changes, keeping its quotes, comment and line
     * ending. Null means the jar needs no patch.
     */
    private static String patchedPluginYml(String pluginYml, String targetApiVersion, SemanticVersion target) {
        // The lookbehind split keeps each "\n" at the end of its line, so joining the pieces with
        // "" restores the text exactly.
        String[] lines = pluginYml.split("(?<=\\n)");
        for (int i = 0; i < lines.length; i++) {
            // The line ending is stripped only for matching, since the pattern must match the
            // whole line; the match offsets still index into the original line because the ending
            // sits at its end.
            Matcher matcher = PluginIntelligenceService.API_VERSION_PATTERN.matcher(lines[i].replaceFirst("\\r?\\n$", ""));
            if (matcher.matches()) {
                SemanticVersion current = SemanticVersion.parse(matcher.group(1));
                // Only the first matching line decides. For example, with target 1.20 a declared
                // 1.21 is patched, while 1.19, 1.20 or a zero version leave the jar alone.
                if (current.isZero() || current.compareTo(target) <= 0) {
                    return null;
                }
                // A bare 1.20 would read back as the number 1.2, so a bare value gets quotes.
                boolean quoted = matcher.start(1) > 0 && "'\"".indexOf(lines[i].charAt(matcher.start(1) - 1)) >= 0;
                String value = quoted ? targetApiVersion : "'" + targetApiVersion + "'";
                // For example, "api-version: 1.21\n" with target "1.20" becomes "api-version:
                // '1.20'\n"; when a quote already precedes the value, only the value is replaced
                // and the quotes stay.
                lines[i] = lines[i].substring(0, matcher.start(1)) + value + lines[i].substring(matcher.end(1));
                return String.join("", lines);
            }
        }
        // A plugin.yml with no api-version line also needs no patch.
        return null;
    }

    private static String pluginName(String pluginYml, String jarName) {
        for (String line : pluginYml.split("\\r?\\n")) {
            Matcher matcher = PluginIntelligenceService.NAME_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        // The fallback drops the last four characters, the ".jar" suffix that the jar filter
        // requires.
        return jarName.substring(0, jarName.length() - 4);
    }

    /**
     * The jar is rebuilt beside itself and then moved over the original, after the backup.
     */
    private static void rewriteJar(Path jarPath, String pluginYml, boolean backupOriginalJar) throws IOException {
        // The temp file sits beside the jar, so the final move stays within one folder.
        Path tempPath = jarPath.resolveSibling(jarPath.getFileName() + ".zse-api.tmp");
        try (JarFile sourceJar = new JarFile(jarPath.toFile());
             JarOutputStream output = new JarOutputStream(Files.newOutputStream(tempPath))) {
            Enumeration<JarEntry> entries = sourceJar.entries();
            while (entries.hasMoreElements()) {
                JarEntry sourceEntry = entries.nextElement();
                JarEntry outputEntry = new JarEntry(sourceEntry.getName());
                // getTime is -1 when an entry has no recorded time, so only real timestamps are
                // copied.
                if (sourceEntry.getTime() > 0L) {
                    outputEntry.setTime(sourceEntry.getTime());
                }
                output.putNextEntry(outputEntry);
                // plugin.yml gets the new text, directory entries get no data, and every other
                // entry is copied byte for byte.
                if (sourceEntry.getName().equals("plugin.yml")) {
                    output.write(pluginYml.getBytes(StandardCharsets.UTF_8));
                } else if (!sourceEntry.isDirectory()) {
                    try (InputStream input = sourceJar.getInputStream(sourceEntry)) {
                        input.transferTo(output);
                    }
                }
                output.closeEntry();
            }
        } catch (IOException | RuntimeException exception) {
            // A failed build removes the partial temp file and rethrows, which leaves the original
            // jar untouched.
            Files.deleteIfExists(tempPath);
            throw exception;
        }

        Path backup = jarPath.resolveSibling(jarPath.getFileName() + ".zse-api.bak");
        try {
            // An existing backup is kept, so repeated patches preserve the first original and not
            // an already patched jar.
            if (backupOriginalJar && !Files.exists(backup)) {
                Files.copy(jarPath, backup);
            }
            Files.move(tempPath, jarPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            Files.deleteIfExists(tempPath);
            throw exception;
        }
    }
}
