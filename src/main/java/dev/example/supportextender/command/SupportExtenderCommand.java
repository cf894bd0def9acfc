/*
 * Handles the plugin's admin and diagnostic command and its tab completion: onCommand picks a
 * handler by the first argument (case-insensitively), and each handler asks the
 * SupportExtenderPlugin instance for data or actions and prints the outcome as chat lines. The
 * handlers keep no state of their own between calls; inventories and bindings are fetched again on
 * every invocation. Commands that change things on disk or at runtime check the
 * zsupportextender.admin permission first, and some also require the plus edition. onTabComplete
 * offers the same subcommand words and, in some positions, plugin and jar names from a fresh
 * inventory scan.
 */
package dev.example.supportextender.command;

import dev.example.supportextender.SupportExtenderPlugin;
import dev.example.supportextender.analysis.PluginAiAdvice;
import dev.example.supportextender.analysis.PluginInventoryEntry;
import dev.example.supportextender.integration.advanced.AdvancedBridgeBinding;
import dev.example.supportextender.integration.apipatch.PluginApiPatchResult;
import dev.example.supportextender.integration.baseplugin.AutoMapResult;
import dev.example.supportextender.integration.baseplugin.BridgeBinding;
import dev.example.supportextender.integration.material.MaterialCompatResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Registered as both executor and tab completer, so one instance serves command runs and
 * completion requests for the same command.
 */
public final class SupportExtenderCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only for first-argument completion; "list" has no branch of its own in onCommand and is
     * handled by the status fallback.
     */
    private static final List<String> ROOT_COMMANDS = List.of(
        "help",
        "list",
        "plugins",
        "doctor",
        "ai",
        "automap",
        "patchapi",
        "fixitems",
        "plugman",
        "reload",
        "versions"
    );

    /**
     * Every query and action is delegated to this instance; the command class only formats its
     * results.
     */
    private final SupportExtenderPlugin plugin;

    public SupportExtenderCommand(SupportExtenderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each branch returns its handler's result, and every handler returns true, so Bukkit never
     * prints the command's usage text. Anything unmatched, including "list" and misspelled words,
     * reaches the status fallback.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            return handleHelp(sender);
        }

        if (args[0].equalsIgnoreCase("automap")) {
            return handleAutoMap(sender, args);
        }

        if (args[0].equalsIgnoreCase("patchapi")) {
            return handlePatchApi(sender, args);
        }

        if (args[0].equalsIgnoreCase("fixitems")) {
            return handleFixItems(sender);
        }

        if (args[0].equalsIgnoreCase("plugman")) {
            return handlePlugman(sender, args);
        }

        if (args[0].equalsIgnoreCase("versions")) {
            return handleVersions(sender);
        }

        if (args[0].equalsIgnoreCase("plugins")) {
            return handlePlugins(sender, args);
        }

        if (args[0].equalsIgnoreCase("doctor")) {
            return handleDoctor(sender);
        }

        if (args[0].equalsIgnoreCase("ai")) {
            return handleAi(sender, args);
        }

        if (args[0].equalsIgnoreCase("reload")) {
            return handleReload(sender);
        }

        // For example "/zsupportextender foo" prints the one-line status summary, and "list"
        // additionally prints profiles.
        return handleListOrStatus(sender, args);
    }

    /**
     * The args array includes the token currently being typed, so args.length == 1 means the first
     * word is being completed; typing "pl" yields "plugins" and "plugman". Returning an empty list
     * rather than null gives no suggestions instead of Bukkit's default player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(ROOT_COMMANDS, args[0]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("list")) {
            return filter(List.of("advanced"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("plugins")) {
            return filter(List.of("all", "issues", "loaded"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("ai")) {
            // This rescans the plugin inventory on each completion request for this position.
            return filter(pluginNames(), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("automap")) {
            return filter(List.of("restart"), args[1]);
        }

        // Only the second position offers versions; the third offers only "restart", though
        // handlePatchApi itself accepts its arguments in any order.
        if (args.length >= 2 && args[0].equalsIgnoreCase("patchapi")) {
            if (args.length == 2) {
                return filter(List.of(plugin.defaultPatchTargetApiVersion(), "1.16", "1.17", "1.18", "1.19", "1.20", "1.21", "restart"), args[1]);
            }
            if (args.length == 3) {
                return filter(List.of("restart"), args[2]);
            }
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("plugman")) {
            return filter(List.of("list", "load", "enable", "disable", "reload"), args[1]);
        }

        // Plugin and jar names are offered for the target of every plugman action, whatever the
        // action word typed in position two.
        if (args.length == 3 && args[0].equalsIgnoreCase("plugman")) {
            return filter(pluginNames(), args[2]);
        }

        return List.of();
    }

    /**
     * Prints a fixed usage listing headed by the edition name; it never checks permissions, so
     * restricted commands are listed for everyone.
     */
    private boolean handleHelp(CommandSender sender) {
        sender.sendMessage(plugin.edition().displayName() + " commands:");
        sender.sendMessage("/zsupportextender");
        sender.sendMessage("/zsupportextender list [advanced]");
        sender.sendMessage("/zsupportextender plugins [all|issues|loaded]");
        sender.sendMessage("/zsupportextender doctor");
        sender.sendMessage("/zsupportextender ai <plugin>");
        sender.sendMessage("/zsupportextender automap [restart]");
        sender.sendMessage("/zsupportextender patchapi [targetApi] [restart]");
        sender.sendMessage("/zsupportextender fixitems");
        sender.sendMessage("/zsupportextender plugman <list|load|enable|disable|reload> [plugin]");
        sender.sendMessage("/zsupportextender reload");
        sender.sendMessage("/zsupportextender versions");
        return true;
    }

    /**
     * The status line is always sent; per-profile lines follow only when the first argument is
     * "list". Each list is capped at 25 lines, so 30 base bindings print 25 entries and then
     * "...and 5 more base profiles."
     */
    private boolean handleListOrStatus(CommandSender sender, String[] args) {
        List<BridgeBinding> bindings = plugin.bridgeBindings();
        List<BridgeBinding> activeBindings = plugin.activeBridgeBindings();
        List<AdvancedBridgeBinding> advancedBindings = plugin.advancedBridgeBindings();
        List<AdvancedBridgeBinding> activeAdvancedBindings = plugin.activeAdvancedBridgeBindings();
        List<PluginInventoryEntry> inventory = plugin.scanPluginInventory();

        sender.sendMessage("Server: " + plugin.serverPaperVersionRaw()
            + " [" + plugin.serverPaperSupportStatus() + "]"
            + " | Edition: " + plugin.edition().displayName()
            + " " + plugin.edition().powerPercent() + "% power"
            + " | Base bridges: " + activeBindings.size() + "/" + bindings.size()
            + " | Advanced bridges: " + activeAdvancedBindings.size() + "/" + advancedBindings.size()
            + " | Plugin jars seen: " + inventory.size());

        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            // Only the exact word "advanced" (any case) selects advanced profiles; any other
            // second argument falls back to the base list.
            boolean advanced = args.length > 1 && args[1].equalsIgnoreCase("advanced");
            if (advanced) {
                int maxLines = Math.min(advancedBindings.size(), 25);
                for (int i = 0; i < maxLines; i++) {
                    sender.sendMessage("- " + advancedBindings.get(i).statusLine());
                }
                if (advancedBindings.size() > maxLines) {
                    sender.sendMessage("...and " + (advancedBindings.size() - maxLines) + " more advanced profiles.");
                }
            } else {
                int maxLines = Math.min(bindings.size(), 25);
                for (int i = 0; i < maxLines; i++) {
                    sender.sendMessage("- " + bindings.get(i).statusLine());
                }
                if (bindings.size() > maxLines) {
                    sender.sendMessage("...and " + (bindings.size() - maxLines) + " more base profiles.");
                }
            }
        }

        return true;
    }

    /**
     * An unrecognised mode hits the default branch and shows every entry like "all", yet the
     * header still echoes the typed mode. The header's first count is the full scan size, while
     * the second is after filtering and after intelligenceInventoryLimit, so for instance 40 jars
     * with a limit of 25 reports "40 jar(s) scanned, showing 25".
     */
    private boolean handlePlugins(CommandSender sender, String[] args) {
        List<PluginInventoryEntry> inventory = plugin.scanPluginInventory();
        String mode = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "all";
        List<PluginInventoryEntry> filtered = inventory.stream()
            .filter(candidate -> switch (mode) {
                // The same issue rule as the doctor's "plugins needing repair" count: a
                // recommended API patch or a missing main class.
                case "issues" -> candidate.apiPatchRecommended() || !candidate.mainClassPresent();
                case "loaded" -> candidate.loaded();
                default -> true;
            })
            .limit(plugin.intelligenceInventoryLimit())
            .toList();

        sender.sendMessage("Plugin inventory: " + inventory.size() + " jar(s) scanned, showing " + filtered.size() + " in mode " + mode + ".");
        for (PluginInventoryEntry entry : filtered) {
            sender.sendMessage("- " + entry.pluginName()
                + " | tier=" + entry.supportTier()
                + " | score=" + entry.confidenceScore()
                + " | api=" + safe(entry.apiVersion(), "none")
                + " | loaded=" + entry.loaded()
                + " | jar=" + entry.jarName());
        }
        return true;
    }

    /**
     * All five counts come from one scan snapshot, each in its own pass. The categories overlap,
     * so they are not meant to add up to the jar count.
     */
    private boolean handleDoctor(CommandSender sender) {
        List<PluginInventoryEntry> inventory = plugin.scanPluginInventory();
        long loaded = inventory.stream().filter(PluginInventoryEntry::loaded).count();
        long issues = inventory.stream().filter(entry -> entry.apiPatchRecommended() || !entry.mainClassPresent()).count();
        long active = inventory.stream().filter(entry -> entry.activeBaseBridge() || entry.activeAdvancedBridge()).count();
        long profileReady = inventory.stream().filter(entry -> entry.baseProfilePresent() || entry.advancedProfilePresent()).count();
        long unmappedLoaded = inventory.stream().filter(entry -> entry.loaded() && !entry.baseProfilePresent() && !entry.advancedProfilePresent()).count();

        sender.sendMessage("Doctor report:");
        sender.sendMessage("- jars scanned: " + inventory.size());
        sender.sendMessage("- loaded plugins: " + loaded);
        sender.sendMessage("- active bridges: " + active);
        sender.sendMessage("- profile-ready plugins: " + profileReady);
        sender.sendMessage("- plugins needing repair: " + issues);
        sender.sendMessage("- loaded but unmapped: " + unmappedLoaded);

        // This warning list also includes entries with a confidence score below 35, so it can name
        // plugins not counted as needing repair; it stops after the first 10 matches in inventory
        // order.
        inventory.stream()
            .filter(entry -> entry.apiPatchRecommended() || !entry.mainClassPresent() || entry.confidenceScore() < 35)
            .limit(10)
            .forEach(entry -> sender.sendMessage("! " + entry.pluginName() + " -> " + String.join(" | ", entry.notes())));

        return true;
    }

    /**
     * Only args[1] is used as the lookup key, so words after it are ignored; a null advice result
     * is reported as not found in the scanned inventory.
     */
    private boolean handleAi(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /zsupportextender ai <plugin>");
            return true;
        }

        PluginAiAdvice advice = plugin.analyzePlugin(args[1]);
        if (advice == null) {
            sender.sendMessage("Plugin not found in scanned inventory: " + args[1]);
            return true;
        }

        PluginInventoryEntry inventory = advice.inventory();
        sender.sendMessage("AI analysis for " + inventory.pluginName()
            + ": tier=" + inventory.supportTier()
            + ", score=" + inventory.confidenceScore()
            + ", loaded=" + inventory.loaded()
            + ", api=" + safe(inventory.apiVersion(), "none")
            + ", power=" + plugin.edition().powerPercent() + "%");
        sender.sendMessage("- notes: " + String.join(" | ", inventory.notes()));
        // Candidate lists that are null or empty print as "none" through joinOrNone.
        sender.sendMessage("- modern candidates: " + joinOrNone(advice.modernCandidates()));
        sender.sendMessage("- legacy candidates: " + joinOrNone(advice.legacyCandidates()));
        sender.sendMessage("- join hooks: " + joinOrNone(advice.advancedJoinCandidates()));
        sender.sendMessage("- quit hooks: " + joinOrNone(advice.advancedQuitCandidates()));
        sender.sendMessage("- command hooks: " + joinOrNone(advice.advancedCommandCandidates()));
        for (String recommendation : advice.recommendations()) {
            sender.sendMessage("+ " + recommendation);
        }
        return true;
    }

    /**
     * The checks run in order permission, edition, arguments; so a non-admin on a non-plus edition
     * sees only the permission message. With no action word, or "list", it prints the plugman
     * listing.
     */
    private boolean handlePlugman(CommandSender sender, String[] args) {
        if (!sender.hasPermission("zsupportextender.admin")) {
            sender.sendMessage("You need zsupportextender.admin permission.");
            return true;
        }

        if (!plugin.plusEdition()) {
            sender.sendMessage("Built-in PlugMan is available in zSupportExtender +++ only.");
            return true;
        }

        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            sender.sendMessage(plugin.plugmanList().message());
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("Usage: /zsupportextender plugman <load|enable|disable|reload> <plugin>");
            return true;
        }

        // The action word is lowercased with Locale.ROOT. An unknown word produces a failure
        // result instead of a usage message, and args[2] is passed through unchanged as the plugin
        // name.
        SupportExtenderPlugin.PluginActionResult result = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "load" -> plugin.plugmanLoad(args[2]);
            case "enable" -> plugin.plugmanEnable(args[2]);
            case "disable" -> plugin.plugmanDisable(args[2]);
            case "reload" -> plugin.plugmanReload(args[2]);
            default -> SupportExtenderPlugin.PluginActionResult.failure("Unknown plugman action: " + args[1]);
        };
        // Success and failure are distinguished only by the "+ " or "! " prefix.
        sender.sendMessage((result.success() ? "+ " : "! ") + result.message());
        return true;
    }

    /**
     * Gated like plugman, by admin permission and then plus edition. A disabled result prints only
     * its note and no counts.
     */
    private boolean handleFixItems(CommandSender sender) {
        if (!sender.hasPermission("zsupportextender.admin")) {
            sender.sendMessage("You need zsupportextender.admin permission.");
            return true;
        }
        if (!plugin.plusEdition()) {
            sender.sendMessage("Item/material deep fixing is available in zSupportExtender +++ only.");
            return true;
        }

        MaterialCompatResult result = plugin.runMaterialCompatPatch();
        if (!result.enabled()) {
            sender.sendMessage("Item/material fixer is not active: " + result.note());
            return true;
        }

        sender.sendMessage("Item/material fixer scanned " + result.scannedFiles() + " config files and " + result.scannedJars()
            + " jars, changed " + result.changedFiles() + " config files and " + result.changedJars()
            + " jars, replacements=" + result.replacementCount() + ", errors=" + result.errors().size() + ".");

        // Changed entries are capped at 20 with an overflow line. Errors are capped at 10 without
        // one, but the summary line above already gives the full error count.
        int changedLines = Math.min(result.changed().size(), 20);
        for (int i = 0; i < changedLines; i++) {
            sender.sendMessage("+ " + result.changed().get(i));
        }
        if (result.changed().size() > changedLines) {
            sender.sendMessage("...and " + (result.changed().size() - changedLines) + " more changed files.");
        }

        int errorLines = Math.min(result.errors().size(), 10);
        for (int i = 0; i < errorLines; i++) {
            sender.sendMessage("! " + result.errors().get(i));
        }

        // The restart hint depends only on changed config files; a run that changed jars but no
        // config files prints no hint.
        if (result.changedFiles() > 0) {
            sender.sendMessage("Restart or reload affected plugins so they read the fixed item names.");
        }
        return true;
    }

    /**
     * Requires only the admin permission; no edition check applies here.
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("zsupportextender.admin")) {
            sender.sendMessage("You need zsupportextender.admin permission.");
            return true;
        }

        plugin.reloadPluginState();
        sender.sendMessage("zSupportExtender reloaded.");
        return true;
    }

    /**
     * Requires the admin permission but not the plus edition. The mapping runs before any restart
     * decision, so a forced restart always follows a completed scan.
     */
    private boolean handleAutoMap(CommandSender sender, String[] args) {
        if (!sender.hasPermission("zsupportextender.admin")) {
            sender.sendMessage("You need zsupportextender.admin permission.");
            return true;
        }

        boolean forceRestart = args.length > 1 && args[1].equalsIgnoreCase("restart");
        AutoMapResult result = plugin.runAutoMap();

        // Added and updated profiles are summed; 2 added and 1 updated report "changed 3
        // profile(s)". Added version mappings are reported separately.
        int changedProfiles = result.addedProfileCount() + result.updatedProfileCount();
        sender.sendMessage("Auto-map scanned " + result.scannedPluginCount()
            + " plugins, changed " + changedProfiles + " profile(s), and added "
            + result.addedVersionMappingCount() + " mapping/hook(s).");

        if (!result.changedPluginNames().isEmpty()) {
            int maxLines = Math.min(result.changedPluginNames().size(), 20);
            for (int i = 0; i < maxLines; i++) {
                sender.sendMessage("+ " + result.changedPluginNames().get(i));
            }
            if (result.changedPluginNames().size() > maxLines) {
                sender.sendMessage("...and " + (result.changedPluginNames().size() - maxLines) + " more mapped plugins.");
            }
        }

        // "restart" forces a restart even when nothing changed; otherwise a restart happens only
        // if profiles changed and the config flag is on.
        boolean shouldRestart = forceRestart || (changedProfiles > 0 && plugin.autoMapSettings().restartAfterCommandAutoMap());
        if (shouldRestart) {
            // A false return is reported as a restart already being scheduled.
            boolean scheduled = plugin.scheduleServerRestart("command auto-map");
            if (scheduled) {
                sender.sendMessage("Server restart scheduled to apply generated mappings.");
            } else {
                sender.sendMessage("Restart already scheduled. Wait for the restart cycle.");
            }
        } else if (changedProfiles > 0) {
            sender.sendMessage("Run /zsupportextender automap restart to restart now.");
        }

        return true;
    }

    private boolean handlePatchApi(CommandSender sender, String[] args) {
        if (!sender.hasPermission("zsupportextender.admin")) {
            sender.sendMessage("You need zsupportextender.admin permission.");
            return true;
        }

        // The configured default stays in effect when no version argument is given.
        String targetApi = plugin.defaultPatchTargetApiVersion();
        boolean forceRestart = false;
        // Any argument other than "restart" is taken as the target API version.
        for (int i = 1; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("restart")) {
                forceRestart = true;
            } else {
                // Later version arguments override earlier ones: "patchapi 1.20 restart 1.21"
                // targets 1.21 with forceRestart set.
                targetApi = args[i];
            }
        }

        // The header echoes the result's target version rather than the parsed argument.
        PluginApiPatchResult result = plugin.runApiPatch(targetApi);
        if (!result.enabled()) {
            sender.sendMessage("API patcher is not active: " + result.note());
            return true;
        }

        sender.sendMessage("Patch API target " + result.targetApiVersion()
            + " | scanned jars: " + result.scannedJarCount()
            + " | plugin jars: " + result.pluginJarCount()
            + " | patched: " + result.patchedCount()
            + " | skipped: " + result.skippedCount()
            + " | errors: " + result.errors().size());

        // Patched names are capped at 20 lines and errors at 10, each with its own overflow line.
        int patchedLines = Math.min(result.patchedPlugins().size(), 20);
        for (int i = 0; i < patchedLines; i++) {
            sender.sendMessage("+ " + result.patchedPlugins().get(i));
        }
        if (result.patchedPlugins().size() > patchedLines) {
            sender.sendMessage("...and " + (result.patchedPlugins().size() - patchedLines) + " more patched plugins.");
        }

        int errorLines = Math.min(result.errors().size(), 10);
        for (int i = 0; i < errorLines; i++) {
            sender.sendMessage("! " + result.errors().get(i));
        }
        if (result.errors().size() > errorLines) {
            sender.sendMessage("...and " + (result.errors().size() - errorLines) + " more patch errors.");
        }

        // Restart handling is skipped entirely when nothing was patched, so "restart" has no
        // effect on a run that patched zero jars, unlike automap.
        if (result.patchedCount() > 0) {
            boolean shouldRestart = forceRestart || plugin.apiPatcherRestartAfterPatchCommand();
            if (shouldRestart) {
                boolean scheduled = plugin.scheduleServerRestart("api patch command");
                if (scheduled) {
                    sender.sendMessage("Server restart scheduled to apply patched plugin jars.");
                } else {
                    sender.sendMessage("Restart already scheduled. Wait for the restart cycle.");
                }
            } else {
                // The hint reuses the applied target so copying it repeats the same patch and adds
                // the restart.
                sender.sendMessage("Run /zsupportextender patchapi " + result.targetApiVersion() + " restart to restart.");
            }
        }

        return true;
    }

    /**
     * The range line uses the first and last entries, then lines are printed from the end of the
     * list backwards, up to 40. With 50 entries, entries 50 down to 11 are shown followed by
     * "...and 10 more supported version entries."
     */
    private boolean handleVersions(CommandSender sender) {
        List<String> versions = plugin.workingPaperVersions();
        // The empty check must come before the range line, which calls get(0).
        if (versions.isEmpty()) {
            sender.sendMessage("No versions are enabled for this edition/config range.");
            return true;
        }

        sender.sendMessage(plugin.edition().displayName() + " range: " + versions.get(0) + " to " + versions.get(versions.size() - 1));
        int shown = 0;
        for (int i = versions.size() - 1; i >= 0 && shown < 40; i--, shown++) {
            sender.sendMessage(versions.get(i) + " = working");
        }
        if (versions.size() > shown) {
            sender.sendMessage("...and " + (versions.size() - shown) + " more supported version entries.");
        }
        sender.sendMessage("Server " + plugin.serverPaperVersionRaw() + " status: " + plugin.serverPaperSupportStatus());
        return true;
    }

    /**
     * Collects both the plugin name and the jar name of each entry. The LinkedHashSet drops
     * duplicates (such as a jar named like its plugin) while keeping scan order.
     */
    private List<String> pluginNames() {
        Set<String> names = new LinkedHashSet<>();
        for (PluginInventoryEntry entry : plugin.scanPluginInventory()) {
            names.add(entry.pluginName());
            names.add(entry.jarName());
        }
        return List.copyOf(names);
    }

    /**
     * Prefix match that ignores case but returns the source values in their own casing and order:
     * "PL" matches "plugins". A null token becomes empty, so every value matches.
     */
    private List<String> filter(List<String> source, String token) {
        String lower = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : source) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(value);
            }
        }
        return matches;
    }

    /**
     * Null and empty lists both read as "none", so callers need not check either.
     */
    private String joinOrNone(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "none";
        }
        return String.join(", ", values);
    }

    /**
     * Whitespace-only values count as blank and also get the fallback.
     */
    private String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
