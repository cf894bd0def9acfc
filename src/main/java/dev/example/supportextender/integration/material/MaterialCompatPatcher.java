/*
 * Rewrites old Material names to their newer names in plugin data under the plugins folder, using
 * one alias map from MaterialCompatSettings. The first pass walks the folder tree for text config
 * files, rewrites each one in place and backs it up first. The second pass takes the top-level
 * jars and copies each one entry by entry into a temporary jar. In that copy, text entries and the
 * UTF-8 constants of class files go through the same token replacer, and the temporary jar
 * replaces the original only when something changed. A failure on one file or jar is logged and
 * recorded, and the run goes on. Counts and messages from both passes are returned in one
 * MaterialCompatResult.
 */
package dev.example.supportextender.integration.material;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class MaterialCompatPatcher {
    /**
     * Matches a whole word of three or more characters that starts with an uppercase letter and
     * continues with uppercase letters, digits or underscores; "GOLD_SWORD" matches, while
     * "Gold_sword" and "AB" do not. Underscore is a word character, so "GRASS_PATH" is one token
     * and the "GRASS" inside it is never matched on its own.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\b[A-Z][A-Z0-9_]{2,}\\b");

    private MaterialCompatPatcher() {
    }

    /**
     * The folder pass runs before the jar pass, and each is switched by its own setting. Apart
     * from the two early exits, the result is marked enabled even when every file failed; the
     * failures show up only in its errors list.
     */
    public static MaterialCompatResult patch(Path pluginsDirectory, MaterialCompatSettings settings, Logger logger) {
        if (!settings.enabled()) {
            return MaterialCompatResult.disabled("materialCompat.enabled is false in config.yml.");
        }
        if (pluginsDirectory == null || !Files.isDirectory(pluginsDirectory)) {
            return MaterialCompatResult.disabled("Could not resolve plugins directory.");
        }

        List<String> changed = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        int scannedFiles = 0;
        int scannedJars = 0;
        int changedFiles = 0;
        int changedJars = 0;
        int replacements = 0;

        if (settings.patchPluginFolders()) {
            try {
                // If the tree walk itself throws, no file is processed and the whole folder pass
                // is reduced to a single error entry.
                for (Path file : collectCandidateFiles(pluginsDirectory, settings, errors)) {
                    scannedFiles++;
                    try {
                        // Files.readString rejects bytes that are not valid UTF-8, so such a
                        // config lands in errors instead of being rewritten.
                        PatchTextResult result = patchText(Files.readString(file, StandardCharsets.UTF_8), settings.aliases());
                        // A file with no replacement is neither backed up nor rewritten, and its
                        // modification time stays as it was.
                        if (result.replacements() <= 0) {
                            continue;
                        }

                        // The backup is taken before the write so that it holds the content from
                        // before the patch.
                        backupIfNeeded(file, settings);
                        Files.writeString(file, result.text(), StandardCharsets.UTF_8);
                        changedFiles += 1;
                        replacements += result.replacements();
                        changed.add(pluginsDirectory.relativize(file) + " (config, " + result.replacements() + " item aliases)");
                    } catch (Exception exception) {
                        errors.add(pluginsDirectory.relativize(file) + ": " + exception.getMessage());
                        logger.warning("Material config patch failed for " + file + ": " + exception);
                    }
                }
            } catch (IOException exception) {
                errors.add("Folder scan failed: " + exception.getMessage());
            }
        }

        if (settings.patchPluginJars()) {
            try {
                // Only jars directly inside the plugins folder are considered; jars in subfolders
                // are not.
                for (Path jar : collectJarFiles(pluginsDirectory)) {
                    scannedJars++;
                    try {
                        // patchJar replaces the jar on disk itself; here only its counts are
                        // collected.
                        PatchJarResult result = patchJar(jar, settings);
                        if (result.replacements() <= 0) {
                            continue;
                        }

                        changedJars += 1;
                        replacements += result.replacements();
                        changed.add(pluginsDirectory.relativize(jar) + " (deep jar, "
                                + result.changedEntries() + " entries, "
                                + result.replacements() + " item aliases)");
                    } catch (Exception exception) {
                        errors.add(pluginsDirectory.relativize(jar) + ": " + exception.getMessage());
                        logger.warning("Deep material jar patch failed for " + jar + ": " + exception);
                    }
                }
            } catch (IOException exception) {
                errors.add("Jar scan failed: " + exception.getMessage());
            }
        }

        // The lists are copied so the result does not share the mutable lists used during the run.
        return new MaterialCompatResult(
                true,
                scannedFiles,
                scannedJars,
                changedFiles,
                changedJars,
                replacements,
                List.copyOf(changed),
                List.copyOf(errors),
                "Patched old/new Material names in plugin config files and jar internals."
        );
    }

    /**
     * The root itself is never checked against the exclusions. Folder names are uppercased before
     * the lookup, which matches the uppercased names that MaterialCompatSettings stores. The
     * maxFiles cap is checked on every file visit before adding, so with maxFiles 250 the walk
     * stops at the first file visited after 250 candidates. Because the cap applies in filesystem
     * walk order, the sort at the end does not decide which files are kept.
     */
    private static List<Path> collectCandidateFiles(Path root, MaterialCompatSettings settings, List<String> errors)
            throws IOException {
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (dir.equals(root)) {
                    return FileVisitResult.CONTINUE;
                }
                String name = dir.getFileName().toString().toUpperCase(Locale.ROOT);
                if (settings.excludeFolderNames().contains(name)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // These folder names are skipped at any depth, for example plugins/Foo/libs, in
                // addition to the configured exclusions.
                if (name.equals("UPDATE") || name.equals("LIBS") || name.equals("CACHE")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (files.size() >= settings.maxFiles()) {
                    return FileVisitResult.TERMINATE;
                }
                if (isTextCandidate(file)) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exception) {
                // An unreadable file or folder is added to errors and the walk goes on.
                errors.add(root.relativize(file) + ": " + exception.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });
        // A case-insensitive sort by full path gives a stable processing order and stable order in
        // the report.
        files.sort(Comparator.comparing(Path::toString, String.CASE_INSENSITIVE_ORDER));
        return files;
    }

    private static List<Path> collectJarFiles(Path root) throws IOException {
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> stream = Files.list(root)) {
            // Jars whose file name contains "zsupportextender", in any case, are left out of the
            // jar pass.
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(path -> !path.getFileName().toString().toLowerCase(Locale.ROOT).contains("zsupportextender"))
                    .sorted(Comparator.comparing(Path::toString, String.CASE_INSENSITIVE_ORDER))
                    .forEach(jars::add);
        }
        return jars;
    }

    private static boolean isTextCandidate(Path file) {
        return isTextEntry(file.getFileName().toString());
    }

    /**
     * The same extension list decides which files are candidates on disk and which jar entries are
     * treated as text.
     */
    private static boolean isTextEntry(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".yml")
                || lower.endsWith(".yaml")
                || lower.endsWith(".json")
                || lower.endsWith(".conf")
                || lower.endsWith(".properties")
                || lower.endsWith(".txt");
    }

    /**
     * Every entry is written into a sibling temporary file. That file replaces the jar only if at
     * least one replacement was made, and it is deleted if nothing changed or if any step fails.
     * The original jar is read in full before it is overwritten.
     */
    private static PatchJarResult patchJar(Path jarPath, MaterialCompatSettings settings) throws IOException {
        Path parent = jarPath.getParent();
        if (parent == null) {
            throw new IOException("Invalid jar path: " + jarPath);
        }

        // The temporary file sits next to the jar, so the later move stays on the same filesystem.
        Path tempPath = parent.resolve(jarPath.getFileName() + ".zse-material.tmp");
        int replacements = 0;
        int changedEntries = 0;

        try (JarFile sourceJar = new JarFile(jarPath.toFile());
             JarOutputStream output = new JarOutputStream(Files.newOutputStream(tempPath))) {
            Enumeration<JarEntry> entries = sourceJar.entries();
            while (entries.hasMoreElements()) {
                JarEntry sourceEntry = entries.nextElement();
                // A new entry that carries only the name lets the output stream compute size and
                // CRC for bytes that may have changed. Copying the source entry would carry its
                // old sizes.
                JarEntry outputEntry = new JarEntry(sourceEntry.getName());
                if (sourceEntry.getTime() > 0L) {
                    outputEntry.setTime(sourceEntry.getTime());
                }
                // The entry is opened before the directory check so that directory entries are
                // kept in the new jar as well.
                output.putNextEntry(outputEntry);

                if (sourceEntry.isDirectory()) {
                    output.closeEntry();
                    continue;
                }

                byte[] original;
                try (InputStream input = sourceJar.getInputStream(sourceEntry)) {
                    // Each entry is read fully into memory, so one very large entry costs its
                    // whole size in heap.
                    original = input.readAllBytes();
                }

                PatchBytesResult patched = patchJarEntry(sourceEntry.getName(), original, settings.aliases());
                // Every file entry is rewritten whether it changed or not. The new jar therefore
                // has the same entries in the same order.
                output.write(patched.bytes());
                output.closeEntry();
                if (patched.replacements() > 0) {
                    replacements += patched.replacements();
                    changedEntries += 1;
                }
            }
        } catch (Exception exception) {
            Files.deleteIfExists(tempPath);
            throw exception;
        }

        // With no replacements the original jar and its timestamp are untouched, and no backup is
        // made.
        if (replacements <= 0) {
            Files.deleteIfExists(tempPath);
            return new PatchJarResult(0, 0);
        }

        try {
            backupIfNeeded(jarPath, settings);
            // The backup step finishes before the move, so a failed backup leaves the original jar
            // in place.
            Files.move(tempPath, jarPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            Files.deleteIfExists(tempPath);
            throw exception;
        }
        return new PatchJarResult(changedEntries, replacements);
    }

    /**
     * Class files go to the constant-pool rewriter and text entries to the token replacer; any
     * other entry is returned as it was, with zero replacements.
     */
    private static PatchBytesResult patchJarEntry(String entryName, byte[] original, Map<String, String> aliases)
            throws IOException {
        String lower = entryName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".class")) {
            return patchClassUtf8Constants(original, aliases);
        }
        if (isTextEntry(entryName)) {
            // ISO-8859-1 maps each byte to one char and back, so the bytes around the ASCII
            // tokens are written back unchanged, whatever the entry's encoding.
            PatchTextResult text = patchText(new String(original, StandardCharsets.ISO_8859_1), aliases);
            return new PatchBytesResult(text.text().getBytes(StandardCharsets.ISO_8859_1), text.replacements());
        }
        return new PatchBytesResult(original, 0);
    }

    /**
     * The class is copied byte for byte except for CONSTANT_Utf8 entries whose text changes. Other
     * code refers to pool entries by index, not by byte offset, so a longer string does not move
     * any reference. A truncated pool throws an index exception, and that fails the whole jar.
     */
    private static PatchBytesResult patchClassUtf8Constants(byte[] original, Map<String, String> aliases)
            throws IOException {
        // Only files starting with the 0xCAFEBABE class file magic are rewritten.
        if (original.length < 10
                || (original[0] & 0xff) != 0xCA
                || (original[1] & 0xff) != 0xFE
                || (original[2] & 0xff) != 0xBA
                || (original[3] & 0xff) != 0xBE) {
            return new PatchBytesResult(original, 0);
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(original.length);
        DataOutputStream out = new DataOutputStream(byteOut);
        // The first eight bytes are the magic number plus the minor and major version.
        out.write(original, 0, 8);

        // Pool slots are numbered 1 to count minus 1, which is what the loop walks.
        int cpCount = readU2(original, 8);
        out.writeShort(cpCount);

        int offset = 10;
        int replacements = 0;
        for (int index = 1; index < cpCount; index++) {
            int tag = readU1(original, offset++);
            out.writeByte(tag);
            switch (tag) {
                case 1 -> {
                    int length = readU2(original, offset);
                    offset += 2;
                    // readUTF and writeUTF read and write the u2 length and the modified UTF-8
                    // bytes of the class file format.
                    String value = new DataInputStream(new ByteArrayInputStream(original, offset - 2, length + 2)).readUTF();
                    PatchTextResult patched = patchText(value, aliases);
                    if (patched.replacements() > 0) {
                        // writeUTF writes a new length that may differ, as "GOLD_SPADE" becoming
                        // "GOLDEN_SHOVEL" adds three bytes. It throws if the encoded text exceeds
                        // 65535 bytes, and that failure aborts the jar.
                        out.writeUTF(patched.text());
                    } else {
                        // Untouched constants keep their original (modified UTF-8) bytes.
                        out.writeShort(length);
                        out.write(original, offset, length);
                    }
                    replacements += patched.replacements();
                    offset += length;
                }
                // These tags carry a two-byte payload: class, string, method type, module and
                // package.
                case 7, 8, 16, 19, 20 -> {
                    out.write(original, offset, 2);
                    offset += 2;
                }
                // A method handle is a one-byte kind followed by a two-byte index.
                case 15 -> {
                    out.write(original, offset, 3);
                    offset += 3;
                }
                // Integer, float, the field, method and interface-method refs, name-and-type,
                // dynamic and invokedynamic all carry four bytes.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> {
                    out.write(original, offset, 4);
                    offset += 4;
                }
                case 5, 6 -> {
                    out.write(original, offset, 8);
                    offset += 8;
                    // Long and double constants take two pool slots, so the slot after them is
                    // skipped.
                    index += 1;
                }
                default -> {
                    // Unknown constant pool tag. Do not rewrite this class.
                    return new PatchBytesResult(original, 0);
                }
            }
        }

        // Everything after the pool, such as fields, methods and attributes, is copied unchanged.
        out.write(original, offset, original.length - offset);
        return new PatchBytesResult(byteOut.toByteArray(), replacements);
    }

    /**
     * Only tokens that have an alias different from themselves are replaced. appendReplacement
     * copies the skipped text, unmatched tokens included, up to each replaced token, and
     * appendTail adds the rest. For example, "GRASS and SIGN" becomes "SHORT_GRASS and OAK_SIGN"
     * with 2 replacements. quoteReplacement keeps any "$" or "\" in an alias literal.
     */
    private static PatchTextResult patchText(String text, Map<String, String> aliases) {
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        StringBuffer output = new StringBuffer(text.length());
        int replacements = 0;
        while (matcher.find()) {
            String token = matcher.group();
            String replacement = aliases.get(token.toUpperCase(Locale.ROOT));
            if (replacement == null || replacement.equals(token)) {
                continue;
            }
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
            replacements += 1;
        }
        matcher.appendTail(output);
        return new PatchTextResult(output.toString(), replacements);
    }

    /**
     * An existing backup is never overwritten, so across repeated runs it keeps the content from
     * before the first patch.
     */
    private static void backupIfNeeded(Path file, MaterialCompatSettings settings) throws IOException {
        if (!settings.backupChangedFiles()) {
            return;
        }
        Path backup = file.resolveSibling(file.getFileName() + ".zse-material.bak");
        if (!Files.exists(backup)) {
            Files.copy(file, backup);
        }
    }

    private static int readU1(byte[] bytes, int offset) {
        return bytes[offset] & 0xff;
    }

    /**
     * Reads a big-endian unsigned 16-bit value, the byte order class files use.
     */
    private static int readU2(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    private record PatchTextResult(String text, int replacements) {
    }

    private record PatchBytesResult(byte[] bytes, int replacements) {
    }

    /**
     * The number of entries that changed and the total alias replacements across the jar.
     */
    private record PatchJarResult(int changedEntries, int replacements) {
    }
}
