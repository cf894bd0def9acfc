/*
 * Builds an inventory of every jar in the server's plugins directory. It opens each jar, reads its
 * plugin.yml with line-by-line regexes, and combines that with the live plugin manager and the
 * owning plugin's bridge-profile queries into a scored, tiered PluginInventoryEntry.
 * scanInstalledPlugins returns these entries sorted by confidence. analyzePlugin rescans, picks
 * one entry by plugin name or jar name, reflects over the loaded plugin's public methods to rank
 * likely join, quit and command handlers, and adds textual recommendations. Nothing is cached
 * between calls beyond the plugin reference, so each result reflects the disk and server at that
 * moment.
 */
package dev.example.supportextender.analysis;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginIntelligenceService {
    /**
     * Captures the first token after api-version, dropping optional quotes and stopping at
     * whitespace, a quote or #, so api-version: '1.20' yields 1.20. Each pattern is matched
     * against one line at a time, and leading whitespace is allowed, so an indented key with the
     * same name also matches.
     */
    public static final Pattern API_VERSION_PATTERN = Pattern.compile(
            "^\\s*api-version\\s*:\\s*['\"]?([^'\"#\\s]+)['\"]?.*$"
    );
    private static final Pattern MAIN_CLASS_PATTERN = Pattern.compile(
            "^\\s*main\\s*:\\s*['\"]?([^'\"#\\s]+)['\"]?.*$"
    );
    /**
     * Unlike the other patterns, the name capture may contain spaces. It is taken lazily up to an
     * optional closing quote, trailing spaces and an optional # comment.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile(
            "^\\s*name\\s*:\\s*['\"]?([^'\"#]+?)['\"]?\\s*(?:#.*)?$"
    );
    /**
     * Only the inline list form provides: [A, B] is recognised; the bracket contents are split
     * later in readProvides.
     */
    private static final Pattern PROVIDES_PATTERN = Pattern.compile(
            "^\\s*provides\\s*:\\s*\\[(.*)]\\s*$"
    );

    private final SupportExtenderPlugin plugin;

    public PluginIntelligenceService(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Loaded plugins are keyed by trimmed lowercase name so descriptor names can be matched
     * regardless of case; a later plugin with the same normalized name replaces an earlier one.
     */
    public List<PluginInventoryEntry> scanInstalledPlugins() {
        Map<String, Plugin> loadedByName = new LinkedHashMap<>();
        for (Plugin loaded : plugin.getServer().getPluginManager().getPlugins()) {
            if (loaded != null) {
                loadedByName.put(normalize(loaded.getName()), loaded);
            }
        }

        // The plugins directory is taken as the parent of this plugin's data folder. If it is
        // missing, not a directory or cannot be listed, an empty list is returned rather than
        // failing.
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        if (pluginsDirectory == null || !pluginsDirectory.isDirectory()) {
            return List.of();
        }

        File[] files = pluginsDirectory.listFiles();
        if (files == null) {
            return List.of();
        }

        List<PluginInventoryEntry> entries = new ArrayList<>();
        // The server target is parsed once and reused for every jar's api-version comparison.
        String serverTargetApi = plugin.defaultPatchTargetApiVersion();
        SemanticVersion serverTargetVersion = SemanticVersion.parse(serverTargetApi);

        for (File file : files) {
            // Only regular files whose names end in .jar, in any case, are inspected; directories
            // and other files are skipped.
            if (!file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                continue;
            }

            try {
                PluginInventoryEntry entry = scanJar(file, loadedByName, serverTargetVersion);
                if (entry != null) {
                    entries.add(entry);
                }
            } catch (IOException exception) {
                entries.add(new PluginInventoryEntry(
                        stripJar(file.getName()),
                        file.getName(),
                        "unknown",
                        "",
                        List.of(),
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        0,
                        "scan-error",
                        List.of("Could not inspect jar: " + exception.getMessage())
                ));
            }
        }

        // Highest confidence comes first, and equal scores are ordered by plugin name ignoring
        // case. The returned list is an unmodifiable copy.
        entries.sort(Comparator
                .comparing(PluginInventoryEntry::confidenceScore)
                .reversed()
                .thenComparing(PluginInventoryEntry::pluginName, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    /**
     * Returns null when the query is blank or matches no entry. Method candidates are gathered
     * only for a plugin that is currently loaded; otherwise all five lists stay empty and the
     * recommendations ask for it to be loaded.
     */
    public PluginAiAdvice analyzePlugin(String query) {
        List<PluginInventoryEntry> entries = scanInstalledPlugins();
        PluginInventoryEntry inventory = findEntry(entries, query);
        if (inventory == null) {
            return null;
        }

        // The lookup uses the descriptor name stored in the inventory, which may differ from the
        // query the caller typed.
        Plugin loadedPlugin = plugin.getServer().getPluginManager().getPlugin(inventory.pluginName());
        int candidateLimit = plugin.intelligenceMethodCandidateLimit();

        List<String> modernCandidates = List.of();
        List<String> legacyCandidates = List.of();
        List<String> advancedJoinCandidates = List.of();
        List<String> advancedQuitCandidates = List.of();
        List<String> advancedCommandCandidates = List.of();

        if (loadedPlugin != null) {
            modernCandidates = discoverMethodCandidates(loadedPlugin.getClass(), SignatureKind.MODERN, candidateLimit);
            legacyCandidates = discoverMethodCandidates(loadedPlugin.getClass(), SignatureKind.LEGACY, candidateLimit);
            advancedJoinCandidates = discoverEventCandidates(loadedPlugin.getClass(), EventKind.JOIN, candidateLimit);
            advancedQuitCandidates = discoverEventCandidates(loadedPlugin.getClass(), EventKind.QUIT, candidateLimit);
            advancedCommandCandidates = discoverEventCandidates(loadedPlugin.getClass(), EventKind.COMMAND, candidateLimit);
        }

        List<String> recommendations = buildRecommendations(inventory, loadedPlugin != null);

        return new PluginAiAdvice(
                inventory,
                modernCandidates,
                legacyCandidates,
                advancedJoinCandidates,
                advancedQuitCandidates,
                advancedCommandCandidates,
                recommendations
        );
    }

    private PluginInventoryEntry scanJar(
            File jarFile,
            Map<String, Plugin> loadedByName,
            SemanticVersion serverTargetVersion
    ) throws IOException {
        // try-with-resources closes the jar on every path, including the early not-a-plugin
        // return.
        try (JarFile openedJar = new JarFile(jarFile)) {
            JarEntry pluginYmlEntry = findPluginYmlEntry(openedJar);
            // A jar without plugin.yml is kept with a fixed score of 5 and tier not-a-plugin
            // instead of being dropped.
            if (pluginYmlEntry == null) {
                return new PluginInventoryEntry(
                        stripJar(jarFile.getName()),
                        jarFile.getName(),
                        "unknown",
                        "",
                        List.of(),
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        5,
                        "not-a-plugin",
                        List.of("No plugin.yml found in jar.")
                );
            }

            String pluginYml;
            // The whole descriptor is read into memory as UTF-8 so each reader below can rescan it
            // line by line.
            try (InputStream stream = openedJar.getInputStream(pluginYmlEntry)) {
                pluginYml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }

            String pluginName = readPluginName(pluginYml, jarFile.getName());
            String mainClass = readMainClass(pluginYml);
            String apiVersion = readApiVersion(pluginYml);
            List<String> aliases = readProvides(pluginYml);
            // Loaded status comes from matching the descriptor name against the live plugin map,
            // not from the jar file name.
            Plugin loadedPlugin = loadedByName.get(normalize(pluginName));
            boolean loaded = loadedPlugin != null;
            boolean mainClassPresent = mainClass != null && classExists(openedJar, mainClass);
            boolean apiPatchRecommended = isApiPatchRecommended(apiVersion, serverTargetVersion);
            boolean baseProfilePresent = plugin.hasBaseProfileForPlugin(pluginName, aliases);
            boolean advancedProfilePresent = plugin.hasAdvancedProfileForPlugin(pluginName, aliases);
            boolean activeBaseBridge = plugin.hasActiveBaseBridgeForPlugin(pluginName, aliases);
            boolean activeAdvancedBridge = plugin.hasActiveAdvancedBridgeForPlugin(pluginName, aliases);

            List<String> notes = new ArrayList<>();
            if (loaded) {
                notes.add("Loaded on server.");
            } else {
                notes.add("Plugin jar detected on disk.");
            }
            if (!mainClassPresent) {
                notes.add("Main class entry is missing or wrong.");
            }
            if (apiPatchRecommended) {
                notes.add("api-version is newer than this server target.");
            }
            // Exactly one bridge note is added: an active advanced bridge takes priority, then an
            // active base bridge, then the case with no profile at all.
            if (activeAdvancedBridge) {
                notes.add("Advanced bridge is active.");
            } else if (activeBaseBridge) {
                notes.add("Base bridge is active.");
            } else if (!baseProfilePresent && !advancedProfilePresent) {
                notes.add("No bridge profile exists yet.");
            } else {
                notes.add("Profile exists but is not active right now.");
            }

            // Score and tier are derived from the same seven flags but independently of each
            // other; the arithmetic lives in calculateScore and calculateTier.
            int confidenceScore = calculateScore(
                    loaded,
                    mainClassPresent,
                    apiPatchRecommended,
                    baseProfilePresent,
                    advancedProfilePresent,
                    activeBaseBridge,
                    activeAdvancedBridge
            );
            String supportTier = calculateTier(
                    loaded,
                    mainClassPresent,
                    apiPatchRecommended,
                    baseProfilePresent,
                    advancedProfilePresent,
                    activeBaseBridge,
                    activeAdvancedBridge
            );

            // The version is only requested for a loaded plugin; jars seen only on disk report
            // unknown.
            String pluginVersion = loadedPlugin == null ? "unknown" : plugin.pluginVersionOf(loadedPlugin);

            return new PluginInventoryEntry(
                    pluginName,
                    jarFile.getName(),
                    pluginVersion,
                    apiVersion == null ? "" : apiVersion,
                    List.copyOf(aliases),
                    loaded,
                    true,
                    mainClassPresent,
                    apiPatchRecommended,
                    baseProfilePresent,
                    advancedProfilePresent,
                    activeBaseBridge,
                    activeAdvancedBridge,
                    confidenceScore,
                    supportTier,
                    List.copyOf(notes)
            );
        }
    }

    private List<String> buildRecommendations(PluginInventoryEntry inventory, boolean loaded) {
        // A LinkedHashSet keeps insertion order and drops duplicate lines, so the order of the
        // checks below is the order the user sees.
        Set<String> recommendations = new LinkedHashSet<>();

        if (!inventory.mainClassPresent()) {
            recommendations.add("Repair the plugin main class or run /zsupportextender patchapi.");
        }
        if (inventory.apiPatchRecommended()) {
            recommendations.add("Patch api-version with /zsupportextender patchapi " + plugin.defaultPatchTargetApiVersion());
        }
        if (!inventory.baseProfilePresent() && !inventory.advancedProfilePresent() && loaded) {
            recommendations.add("Run /zsupportextender automap to generate bridge profiles.");
        }
        if (!loaded) {
            recommendations.add("Load the plugin on the server to let AI inspect runtime methods.");
        }
        // Plus-only hints: an unloaded jar is pointed at plugman load, and a loaded plugin scoring
        // under 60 is pointed at automap followed by plugman reload.
        if (plugin.plusEdition() && !inventory.loaded()) {
            recommendations.add("Use /zsupportextender plugman load " + inventory.jarName() + " after repair.");
        }
        if (plugin.plusEdition() && inventory.loaded() && inventory.confidenceScore() < 60) {
            recommendations.add("Use /zsupportextender automap, then /zsupportextender plugman reload "
                    + inventory.pluginName() + ".");
        }
        // This line is added for every result outside the Plus edition, so the no-action fallback
        // below can only appear in Plus.
        if (!plugin.plusEdition()) {
            recommendations.add("Trial AI is limited to 60% power; Plus unlocks deeper candidates and auto-repair.");
        }
        if (inventory.activeAdvancedBridge()) {
            recommendations.add("Advanced bridge already active, no extra patching needed.");
        } else if (inventory.activeBaseBridge()) {
            recommendations.add("Base bridge already active, test runtime behavior before changing profiles.");
        }

        if (recommendations.isEmpty()) {
            recommendations.add("No immediate action required.");
        }
        return List.copyOf(recommendations);
    }

    /**
     * A query such as Essentials.jar is first reduced to essentials. Exact matches on the plugin
     * name or on the jar name without .jar are tried before any substring match. Because entries
     * arrive sorted by confidence, a partial query such as ess returns the highest-scoring entry
     * that contains it.
     */
    private PluginInventoryEntry findEntry(List<PluginInventoryEntry> entries, String query) {
        if (query == null || query.isBlank()) {
            return null;
        }

        String normalizedQuery = normalize(stripJar(query));
        for (PluginInventoryEntry entry : entries) {
            if (normalize(entry.pluginName()).equals(normalizedQuery)
                    || normalize(stripJar(entry.jarName())).equals(normalizedQuery)) {
                return entry;
            }
        }

        for (PluginInventoryEntry entry : entries) {
            if (normalize(entry.pluginName()).contains(normalizedQuery)
                    || normalize(stripJar(entry.jarName())).contains(normalizedQuery)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Considers public methods, including inherited ones, whose parameters fit the requested
     * signature. Overloads share a name, so merge keeps a single entry per name.
     */
    private List<String> discoverMethodCandidates(Class<?> pluginClass, SignatureKind signatureKind, int limit) {
        Map<String, Integer> scored = new LinkedHashMap<>();
        for (Method method : pluginClass.getMethods()) {
            if (!matchesSignature(method, signatureKind)) {
                continue;
            }

            int score = scoreName(method.getName());
            scored.merge(method.getName(), score, Math::max);
        }

        return topCandidates(scored, limit);
    }

    private List<String> discoverEventCandidates(Class<?> pluginClass, EventKind eventKind, int limit) {
        Map<String, Integer> scored = new LinkedHashMap<>();
        for (Method method : pluginClass.getMethods()) {
            String lower = method.getName().toLowerCase(Locale.ROOT);
            if (!eventKind.matches(lower)) {
                continue;
            }
            // Synthetic and static methods are excluded, as in matchesSignature, but here any
            // parameter list is accepted.
            if (method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            // Event candidates get a flat bonus of 20 over scoreName, so onPlayerJoin scores 60 +
            // 20 + 10 + 20 = 110. Scores are not capped here.
            int score = scoreName(method.getName()) + 20;
            scored.merge(method.getName(), score, Math::max);
        }
        return topCandidates(scored, limit);
    }

    private boolean matchesSignature(Method method, SignatureKind signatureKind) {
        // Synthetic and static methods are never offered as handlers.
        if (method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
            return false;
        }

        Class<?>[] parameters = method.getParameterTypes();
        return switch (signatureKind) {
            // LEGACY means exactly one parameter assignable to Player. MODERN means exactly two
            // parameters, a UUID followed by a String, with the String type compared exactly.
            case LEGACY -> parameters.length == 1 && Player.class.isAssignableFrom(parameters[0]);
            case MODERN -> parameters.length == 2
                    && UUID.class.isAssignableFrom(parameters[0])
                    && String.class.equals(parameters[1]);
        };
    }

    /**
     * Orders by score descending and breaks ties by name ascending. At least one name is kept even
     * when limit is zero or negative; an empty map still yields an empty list.
     */
    private List<String> topCandidates(Map<String, Integer> scored, int limit) {
        return scored.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                        .reversed()
                        .thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey)
                .limit(Math.max(1, limit))
                .toList();
    }

    /**
     * Keyword bonuses add up independently, so onPlayerJoin scores 60 for join, 20 for player and
     * 10 for the on prefix, giving 90. A name with none of the keywords scores 0 but is still kept
     * as a candidate.
     */
    private int scoreName(String methodName) {
        String lower = methodName.toLowerCase(Locale.ROOT);
        int score = 0;
        if (lower.contains("join")) {
            score += 60;
        }
        if (lower.contains("quit") || lower.contains("leave")) {
            score += 55;
        }
        if (lower.contains("command") || lower.contains("cmd")) {
            score += 50;
        }
        if (lower.contains("player")) {
            score += 20;
        }
        if (lower.contains("handle") || lower.contains("track") || lower.contains("process")) {
            score += 15;
        }
        if (lower.startsWith("on")) {
            score += 10;
        }
        return score;
    }

    private int calculateScore(
            boolean loaded,
            boolean mainClassPresent,
            boolean apiPatchRecommended,
            boolean baseProfilePresent,
            boolean advancedProfilePresent,
            boolean activeBaseBridge,
            boolean activeAdvancedBridge
    ) {
        // Starts at 10, adds or subtracts for each flag, then clamps to 0..100. A loaded plugin
        // with its main class, no profile and no api patch needed gives 10 + 20 + 12 + 8 = 50. An
        // unloaded jar missing its main class and needing a patch gives 10 - 35 - 25 = -50, which
        // is clamped to 0.
        int score = 10;
        if (loaded) {
            score += 20;
        }
        if (mainClassPresent) {
            score += 12;
        } else {
            score -= 35;
        }
        if (baseProfilePresent || advancedProfilePresent) {
            score += 18;
        }
        if (activeBaseBridge) {
            score += 18;
        }
        if (activeAdvancedBridge) {
            score += 25;
        }
        if (apiPatchRecommended) {
            score -= 25;
        } else {
            score += 8;
        }
        return Math.max(0, Math.min(100, score));
    }

    private String calculateTier(
            boolean loaded,
            boolean mainClassPresent,
            boolean apiPatchRecommended,
            boolean baseProfilePresent,
            boolean advancedProfilePresent,
            boolean activeBaseBridge,
            boolean activeAdvancedBridge
    ) {
        // Checks run from strongest to weakest. Any active bridge or existing profile decides the
        // tier before the main-class and api-version checks, so a plugin with a profile reads
        // profile-ready even if it would otherwise need repair.
        if (activeAdvancedBridge) {
            return "advanced-active";
        }
        if (activeBaseBridge) {
            return "base-active";
        }
        if (baseProfilePresent || advancedProfilePresent) {
            return "profile-ready";
        }
        if (mainClassPresent && !apiPatchRecommended) {
            return loaded ? "loaded-unmapped" : "seen-on-disk";
        }
        return "repair-needed";
    }

    private boolean isApiPatchRecommended(String apiVersion, SemanticVersion serverTargetVersion) {
        // A missing or blank api-version never asks for a patch. A value that parses to zero is
        // also ignored, so only a real version above the server target returns true.
        if (apiVersion == null || apiVersion.isBlank()) {
            return false;
        }
        SemanticVersion pluginApi = SemanticVersion.parse(apiVersion);
        return !pluginApi.isZero() && pluginApi.compareTo(serverTargetVersion) > 0;
    }

    private JarEntry findPluginYmlEntry(JarFile jarFile) {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            // Matches an entry named plugin.yml, ignoring case, and returns the first such entry
            // in enumeration order; an entry inside a subfolder has a longer name and does not
            // match.
            if (entry.getName().equalsIgnoreCase("plugin.yml")) {
                return entry;
            }
        }
        return null;
    }

    private boolean classExists(JarFile jarFile, String mainClass) {
        // Turns a dotted class name into its entry path, so a.b.Main becomes a/b/Main.class, and
        // only checks that such an entry exists.
        String entryName = mainClass.replace('.', '/') + ".class";
        return jarFile.getJarEntry(entryName) != null;
    }

    private String readPluginName(String pluginYml, String fallbackJarName) {
        // The first line matching the name pattern wins; without one, the jar file name minus .jar
        // is used.
        for (String line : pluginYml.split("\\r?\\n")) {
            Matcher matcher = NAME_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        return stripJar(fallbackJarName);
    }

    private String readMainClass(String pluginYml) {
        for (String line : pluginYml.split("\\r?\\n")) {
            Matcher matcher = MAIN_CLASS_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        // Returns an empty string when no main line is found.
        return "";
    }

    private String readApiVersion(String pluginYml) {
        for (String line : pluginYml.split("\\r?\\n")) {
            Matcher matcher = API_VERSION_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        // Returns an empty string when no api-version line is found.
        return "";
    }

    private List<String> readProvides(String pluginYml) {
        // Collects aliases from every provides line, splitting on commas and removing quote
        // characters, so provides: ['A', "B"] yields A and B. Empty pieces are skipped.
        List<String> aliases = new ArrayList<>();
        for (String line : pluginYml.split("\\r?\\n")) {
            Matcher matcher = PROVIDES_PATTERN.matcher(line);
            if (!matcher.matches()) {
                continue;
            }

            String raw = matcher.group(1).trim();
            if (raw.isBlank()) {
                continue;
            }

            for (String part : raw.split(",")) {
                String alias = part.replace("\"", "").replace("'", "").trim();
                if (!alias.isBlank()) {
                    aliases.add(alias);
                }
            }
        }
        return List.copyOf(aliases);
    }

    /**
     * Removes a trailing .jar in any case, so Foo.JAR becomes Foo; null becomes an empty string.
     */
    private String stripJar(String fileName) {
        if (fileName == null) {
            return "";
        }
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * In matchesSignature, LEGACY selects single-Player handlers and MODERN selects handlers
     * taking a UUID then a String.
     */
    private enum SignatureKind {
        LEGACY,
        MODERN
    }

    private enum EventKind {
        JOIN,
        QUIT,
        COMMAND;

        private boolean matches(String lowerMethodName) {
            // The connect test binds tighter than the ors, so it counts only when disconnect is
            // absent; onDisconnect therefore matches QUIT but not JOIN. A name can match several
            // kinds, so onJoinCommand is offered for both JOIN and COMMAND.
            return switch (this) {
                case JOIN -> lowerMethodName.contains("join")
                        || lowerMethodName.contains("login")
                        || lowerMethodName.contains("connect") && !lowerMethodName.contains("disconnect");
                case QUIT -> lowerMethodName.contains("quit")
                        || lowerMethodName.contains("leave")
                        || lowerMethodName.contains("disconnect");
                case COMMAND -> lowerMethodName.contains("command")
                        || lowerMethodName.contains("cmd")
                        || lowerMethodName.contains("process");
            };
        }
    }
}
