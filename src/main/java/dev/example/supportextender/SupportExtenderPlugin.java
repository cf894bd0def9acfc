/*
 * Runs as the server plugin that loads compatibility profiles from config.yml and turns each one
 * into a bridge, then passes player join, quit and command events to the active bridges. On enable
 * it builds settings objects from config, detects the server version and logs any mismatch with
 * the allowed range. It then optionally patches plugin jars and item/material aliases, loads
 * profiles, and either auto-maps new profiles or builds bindings directly, before registering the
 * command and listeners. Profile lists and binding lists are replaced as whole immutable lists on
 * each reload, and bindings are always rebuilt from the current profile lists, so profiles must be
 * refreshed first. The class also offers edition-gated plugin enable/disable/load actions and an
 * automatic repair pass. Server restarts go through one guarded scheduler.
 */
package dev.example.supportextender;

import dev.example.supportextender.analysis.PluginAiAdvice;
import dev.example.supportextender.analysis.PluginIntelligenceService;
import dev.example.supportextender.analysis.PluginInventoryEntry;
import dev.example.supportextender.command.SupportExtenderCommand;
import dev.example.supportextender.integration.advanced.AdvancedAutoMapResult;
import dev.example.supportextender.integration.advanced.AdvancedBridgeBinding;
import dev.example.supportextender.integration.advanced.AdvancedBridgeProfileLoader;
import dev.example.supportextender.integration.advanced.AdvancedBridgeSettings;
import dev.example.supportextender.integration.advanced.AdvancedPluginBridge;
import dev.example.supportextender.integration.advanced.AdvancedPluginBridgeFactory;
import dev.example.supportextender.integration.advanced.AdvancedProfileAutoMapper;
import dev.example.supportextender.integration.apipatch.ApiPatcherSettings;
import dev.example.supportextender.integration.apipatch.PluginApiPatchResult;
import dev.example.supportextender.integration.apipatch.PluginApiVersionPatcher;
import dev.example.supportextender.integration.baseplugin.AutoMapResult;
import dev.example.supportextender.integration.baseplugin.AutoMapSettings;
import dev.example.supportextender.integration.baseplugin.BasePluginBridge;
import dev.example.supportextender.integration.baseplugin.BasePluginBridgeFactory;
import dev.example.supportextender.integration.baseplugin.BridgeBinding;
import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;
import dev.example.supportextender.integration.baseplugin.BridgeSettings;
import dev.example.supportextender.integration.baseplugin.PluginProfileAutoMapper;
import dev.example.supportextender.integration.baseplugin.RuntimeCompatibilitySettings;
import dev.example.supportextender.integration.baseplugin.SemanticVersion;
import dev.example.supportextender.integration.material.MaterialCompatPatcher;
import dev.example.supportextender.integration.material.MaterialCompatResult;
import dev.example.supportextender.integration.material.MaterialCompatSettings;
import dev.example.supportextender.integration.shared.PluginRuntimeCompat;
import dev.example.supportextender.listener.AdvancedHookForwardListener;
import dev.example.supportextender.listener.JoinForwardListener;
import dev.example.supportextender.listener.PluginLifecycleListener;
import dev.example.supportextender.runtime.PaperVersionMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class SupportExtenderPlugin extends JavaPlugin {
    /**
     * Decides the version bounds and which Plus-only features run; it stays null until onEnable,
     * which is why plusEdition checks for null.
     */
    private SupportExtenderEdition edition;
    private RuntimeCompatibilitySettings runtimeCompatibilitySettings;
    private AutoMapSettings autoMapSettings;
    private ApiPatcherSettings apiPatcherSettings;
    private MaterialCompatSettings materialCompatSettings;
    private PluginProfileAutoMapper autoMapper;
    private AdvancedProfileAutoMapper advancedAutoMapper;

    /**
     * Read from "advancedCompat.enabled" with default true in several places; when false, advanced
     * profiles and bindings are emptied so advanced forwarding does nothing.
     */
    private boolean advancedCompatEnabled;
    /**
     * Start as empty immutable lists so the accessors and forwarders never see null before the
     * first load.
     */
    private List<BridgeSettings> bridgeProfiles = List.of();
    private List<BridgeBinding> bridgeBindings = List.of();
    /**
     * Only the bindings whose isActive check passed; the forward methods iterate these lists,
     * never the full ones.
     */
    private List<BridgeBinding> activeBridgeBindings = List.of();
    private List<AdvancedBridgeSettings> advancedBridgeProfiles = List.of();
    private List<AdvancedBridgeBinding> advancedBridgeBindings = List.of();
    private List<AdvancedBridgeBinding> activeAdvancedBridgeBindings = List.of();
    /**
     * Normalized keys of every name candidate from both kinds of profile, rebuilt by
     * refreshBridgeProfilesFromConfig and queried by watchesPlugin.
     */
    private Set<String> watchedPlugins = Set.of();
    private String serverPaperVersionRaw;
    /**
     * Parsed form of the raw string; a zero value means parsing failed, and version checks treat
     * that as unknown.
     */
    private SemanticVersion serverPaperVersion;
    /**
     * Guards against a second restart being queued; it is cleared again only when the restart
     * command fails and no hard shutdown follows.
     */
    private boolean restartScheduled;
    private PluginIntelligenceService pluginIntelligenceService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the reads below see the user's
        // values when a file is already there.
        saveDefaultConfig();
        // Edition detection has to come before validation, because the effective minimum and
        // maximum versions combine the edition bounds with the runtime settings.
        edition = SupportExtenderEdition.detect(getFile(), getConfig());
        runtimeCompatibilitySettings = RuntimeCompatibilitySettings.fromConfig(getConfig());
        autoMapSettings = AutoMapSettings.fromConfig(getConfig());
        apiPatcherSettings = ApiPatcherSettings.fromConfig(getConfig());
        materialCompatSettings = MaterialCompatSettings.fromConfig(getConfig());
        autoMapper = new PluginProfileAutoMapper(this);
        advancedAutoMapper = new AdvancedProfileAutoMapper(this);
        pluginIntelligenceService = new PluginIntelligenceService(this);
        advancedCompatEnabled = getConfig().getBoolean("advancedCompat.enabled", true);
        // Must run before validateServerCompatibility, which dereferences serverPaperVersion
        // without a null check.
        detectServerPaperVersion();

        // validateServerCompatibility returns true on every path, so version mismatches only
        // produce warnings and enabling continues.
        if (!validateServerCompatibility()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The jar patch and the material fix run before any profiles load; they change files on
        // disk, so plugins that are already loaded only see the change after a restart.
        runStartupApiPatch();
        runStartupMaterialCompat();
        // Profiles must be loaded before auto-map, because runAutoMap passes bridgeProfiles to the
        // base mapper so it can find what is missing.
        refreshBridgeProfilesFromConfig();
        // runAutoMap rebuilds all bridges itself, so the else branch builds them only when
        // auto-map is skipped; either way the bindings are built once here.
        if (autoMapSettings.enabled() && autoMapSettings.runOnStartup()) {
            AutoMapResult autoMapResult = runAutoMap();
            // Counts added plus updated profiles: 2 added and 1 updated gives 3, logged with at
            // most 20 plugin names.
            int changedProfiles = autoMapResult.addedProfileCount() + autoMapResult.updatedProfileCount();
            if (changedProfiles > 0) {
                String changedSummary = summarizeNames(autoMapResult.changedPluginNames(), 20);
                getLogger().info("Auto-map changed " + changedProfiles + " profile(s), including "
                    + autoMapResult.addedVersionMappingCount() + " new mappings/hooks: " + changedSummary);
                if (autoMapSettings.restartAfterStartupAutoMap()) {
                    scheduleServerRestart("startup auto-map");
                }
            }
        } else {
            reloadAllBridges();
        }

        // Tries the primary command name first and then the alternate one; getCommand returns null
        // for a name that plugin.yml does not declare.
        PluginCommand statusCommand = getCommand("zsupportextender");
        if (statusCommand == null) {
            statusCommand = getCommand("supportextender");
        }
        if (statusCommand == null) {
            getLogger().warning("Command 'zsupportextender' is missing from plugin.yml.");
        } else {
            // One handler object serves as both executor and tab completer.
            SupportExtenderCommand commandHandler = new SupportExtenderCommand(this);
            statusCommand.setExecutor(commandHandler);
            statusCommand.setTabCompleter(commandHandler);
        }

        // Registered after the bindings exist, so the first forwarded events already see populated
        // lists.
        getServer().getPluginManager().registerEvents(new JoinForwardListener(this), this);
        getServer().getPluginManager().registerEvents(new AdvancedHookForwardListener(this), this);
        getServer().getPluginManager().registerEvents(new PluginLifecycleListener(this), this);
        getLogger().info(edition.displayName() + " " + edition.licenseName() + " mode enabled at "
                + edition.powerPercent() + "% power. Range " + edition.minimumPaperVersion() + " to "
                + edition.maximumTargetVersion() + ".");
    }

    /**
     * Rebuilds base bindings first, then advanced ones; each method replaces only its own pair of
     * lists.
     */
    public void reloadAllBridges() {
        reloadBridge();
        reloadAdvancedBridge();
    }

    public void reloadBridge() {
        // Creates one binding per profile, in profile order, including inactive ones, through a
        // fresh factory call each time, so earlier bridge objects are not reused.
        List<BridgeBinding> resolvedBindings = new ArrayList<>(bridgeProfiles.size());
        for (BridgeSettings settings : bridgeProfiles) {
            BasePluginBridge bridge = BasePluginBridgeFactory.create(this, settings);
            resolvedBindings.add(new BridgeBinding(settings.targetPluginName(), bridge));
        }

        // The fields are reassigned rather than mutated, so a forward loop already iterating the
        // previous list keeps its own consistent snapshot.
        this.bridgeBindings = List.copyOf(resolvedBindings);
        this.activeBridgeBindings = bridgeBindings.stream()
            .filter(BridgeBinding::isActive)
            .toList();

        // Logs active over total, e.g. "3/5 active" when two bridges fail their isActive check.
        getLogger().info("Loaded bridge profiles: " + activeBridgeBindings.size() + "/" + bridgeBindings.size() + " active.");
    }

    public void reloadAdvancedBridge() {
        // When advanced compat is off, both binding lists are cleared and no advanced bridges are
        // created.
        if (!advancedCompatEnabled) {
            advancedBridgeBindings = List.of();
            activeAdvancedBridgeBindings = List.of();
            return;
        }

        List<AdvancedBridgeBinding> resolved = new ArrayList<>(advancedBridgeProfiles.size());
        for (AdvancedBridgeSettings settings : advancedBridgeProfiles) {
            AdvancedPluginBridge bridge = AdvancedPluginBridgeFactory.create(this, settings);
            resolved.add(new AdvancedBridgeBinding(settings.targetPluginName(), bridge));
        }
        this.advancedBridgeBindings = List.copyOf(resolved);
        this.activeAdvancedBridgeBindings = advancedBridgeBindings.stream()
                .filter(AdvancedBridgeBinding::isActive)
                .toList();
        getLogger().info("Loaded advanced profiles: " + activeAdvancedBridgeBindings.size() + "/" + advancedBridgeBindings.size() + " active.");
    }

    /**
     * These accessors return the unmodifiable lists built by List.copyOf, Stream.toList or
     * List.of, so callers cannot change them.
     */
    public List<BridgeBinding> bridgeBindings() {
        return bridgeBindings;
    }

    public List<BridgeBinding> activeBridgeBindings() {
        return activeBridgeBindings;
    }

    public List<AdvancedBridgeBinding> advancedBridgeBindings() {
        return advancedBridgeBindings;
    }

    public List<AdvancedBridgeBinding> activeAdvancedBridgeBindings() {
        return activeAdvancedBridgeBindings;
    }

    public boolean advancedCompatEnabled() {
        return advancedCompatEnabled;
    }

    /**
     * Rereads config.yml and rebuilds the settings, profiles and bindings; unlike onEnable, it
     * does not redetect the server version, rerun the patchers or auto-map, or recreate mappers
     * and listeners.
     */
    public void reloadPluginState() {
        reloadConfig();
        edition = SupportExtenderEdition.detect(getFile(), getConfig());
        runtimeCompatibilitySettings = RuntimeCompatibilitySettings.fromConfig(getConfig());
        autoMapSettings = AutoMapSettings.fromConfig(getConfig());
        apiPatcherSettings = ApiPatcherSettings.fromConfig(getConfig());
        materialCompatSettings = MaterialCompatSettings.fromConfig(getConfig());
        advancedCompatEnabled = getConfig().getBoolean("advancedCompat.enabled", true);
        refreshBridgeProfilesFromConfig();
        reloadAllBridges();
    }

    public AutoMapSettings autoMapSettings() {
        return autoMapSettings;
    }

    /**
     * The base mapper receives the current profiles to compare against, while the advanced mapper
     * needs only the settings; with advanced compat off, an all-zero result with changedConfig
     * false is used instead.
     */
    public AutoMapResult runAutoMap() {
        AutoMapResult baseResult = autoMapper.generateAndPersistMissingProfiles(bridgeProfiles, autoMapSettings);
        AdvancedAutoMapResult advancedResult = advancedCompatEnabled
                ? advancedAutoMapper.generateAndPersistMissingProfiles(autoMapSettings)
                : new AdvancedAutoMapResult(0, 0, 0, 0, List.of(), false);

        // Config is reloaded only when a mapper reports that it wrote config.yml, so the settings
        // fields pick up the persisted profiles.
        if (baseResult.changedConfig() || advancedResult.changedConfig()) {
            reloadConfig();
            runtimeCompatibilitySettings = RuntimeCompatibilitySettings.fromConfig(getConfig());
            autoMapSettings = AutoMapSettings.fromConfig(getConfig());
            apiPatcherSettings = ApiPatcherSettings.fromConfig(getConfig());
            materialCompatSettings = MaterialCompatSettings.fromConfig(getConfig());
            advancedCompatEnabled = getConfig().getBoolean("advancedCompat.enabled", true);
        }

        // Profiles and bindings are rebuilt even when nothing changed, so a manual auto-map always
        // leaves the bridges freshly created.
        refreshBridgeProfilesFromConfig();
        reloadAllBridges();
        return mergeAutoMapResults(baseResult, advancedResult);
    }

    /**
     * Returns false when a restart is already pending; 20 ticks is one second at the normal 20
     * ticks per second.
     */
    public boolean scheduleServerRestart(String reason) {
        if (restartScheduled) {
            return false;
        }

        restartScheduled = true;
        getLogger().warning("Scheduling server restart in 1 second (" + reason + ").");
        getServer().getScheduler().runTaskLater(this, () -> executeRestart(reason), 20L);
        return true;
    }

    /**
     * Each active base binding gets the join in list order; inactive bindings never receive
     * events.
     */
    public void forwardJoin(Player player) {
        for (BridgeBinding binding : activeBridgeBindings) {
            binding.bridge().onPlayerJoin(player);
        }
    }

    /**
     * Advanced join, quit and command forwarding follow the same pattern over the active advanced
     * bindings.
     */
    public void forwardAdvancedJoin(Player player) {
        for (AdvancedBridgeBinding binding : activeAdvancedBridgeBindings) {
            binding.bridge().onPlayerJoin(player);
        }
    }

    public void forwardAdvancedQuit(Player player) {
        for (AdvancedBridgeBinding binding : activeAdvancedBridgeBindings) {
            binding.bridge().onPlayerQuit(player);
        }
    }

    public void forwardAdvancedCommand(Player player, String commandLine) {
        for (AdvancedBridgeBinding binding : activeAdvancedBridgeBindings) {
            binding.bridge().onPlayerCommand(player, commandLine);
        }
    }

    /**
     * The query goes through the same normalizedPluginKey used to build the set, so a lookup
     * matches whatever spelling the profile candidates normalize to.
     */
    public boolean watchesPlugin(String pluginName) {
        return watchedPlugins.contains(BridgeProfileLoader.normalizedPluginKey(pluginName));
    }

    public RuntimeCompatibilitySettings runtimeCompatibilitySettings() {
        return runtimeCompatibilitySettings;
    }

    /**
     * Both of these use the effective bounds, which narrow the configured range to the edition's
     * range.
     */
    public List<String> workingPaperVersions() {
        return PaperVersionMatrix.workingVersions(effectiveMinimumPaperVersion(), effectiveMaximumPaperVersion());
    }

    public String serverPaperSupportStatus() {
        return PaperVersionMatrix.statusFor(serverPaperVersionRaw, effectiveMinimumPaperVersion(), effectiveMaximumPaperVersion());
    }

    public SupportExtenderEdition edition() {
        return edition;
    }

    public boolean plusEdition() {
        return edition != null && edition.plus();
    }

    /**
     * Plus editions read a configurable limit with default 24; other editions get a fixed 5. The
     * inventory limit below works the same way with 100 and 35.
     */
    public int intelligenceMethodCandidateLimit() {
        return plusEdition() ? getConfig().getInt("intelligence.plusCandidateLimit", 24) : 5;
    }

    public int intelligenceInventoryLimit() {
        return plusEdition() ? getConfig().getInt("intelligence.plusInventoryRows", 100) : 35;
    }

    /**
     * Only operators on a non-Plus edition get this message; it is sent 40 ticks, or two seconds,
     * after the call.
     */
    public void sendTrialNotice(Player player) {
        if (player == null || !player.isOp() || plusEdition()) {
            return;
        }

        getServer().getScheduler().runTaskLater(this, () -> player.sendMessage(
            "zSupportExtender : You are running on zSupportExtender trial update to premium for plugin 100% power"
        ), 40L);
    }

    /**
     * The version is normalized before the enabled check, so a disabled result still reports the
     * normalized version. For example, "1.20.4" parsed as major 1, minor 20 becomes "1.20", while
     * an input that parses to zero echoes back the raw request.
     */
    public PluginApiPatchResult runApiPatch(String requestedTargetApiVersion) {
        String normalizedTargetApiVersion = normalizeTargetApiVersion(requestedTargetApiVersion);
        if (normalizedTargetApiVersion.isBlank()) {
            return PluginApiPatchResult.disabled(
                requestedTargetApiVersion,
                "Target API version is invalid. Use format like 1.19, 1.20, or 1.21."
            );
        }

        if (!apiPatcherSettings.enabled()) {
            return PluginApiPatchResult.disabled(
                normalizedTargetApiVersion,
                "apiPatcher.enabled is false in config.yml."
            );
        }

        // The plugins directory is taken as the parent of this plugin's data folder.
        File pluginsDirectory = getDataFolder().getParentFile();
        if (pluginsDirectory == null || !pluginsDirectory.isDirectory()) {
            return PluginApiPatchResult.disabled(
                normalizedTargetApiVersion,
                "Could not resolve the plugins directory."
            );
        }

        // The whole plugins directory is patched, with the configured name exclusions and backup
        // choice passed through.
        return PluginApiVersionPatcher.patch(
            pluginsDirectory,
            normalizedTargetApiVersion,
            apiPatcherSettings.backupOriginalJar(),
            apiPatcherSettings.excludeJarNameContains(),
            getLogger()
        );
    }

    /**
     * Plus-only; unlike the startup path, this does not check materialCompatSettings.enabled
     * itself, and passes the settings object to the patcher.
     */
    public MaterialCompatResult runMaterialCompatPatch() {
        if (!plusEdition()) {
            return MaterialCompatResult.disabled("Material/item deep fix is available in zSupportExtender +++ only.");
        }
        File pluginsDirectory = getDataFolder().getParentFile();
        if (pluginsDirectory == null || !pluginsDirectory.isDirectory()) {
            return MaterialCompatResult.disabled("Could not resolve the plugins directory.");
        }
        return MaterialCompatPatcher.patch(pluginsDirectory.toPath(), materialCompatSettings, getLogger());
    }

    /**
     * Fallback order: the version parsed at detection, then a fresh parse of the raw string, then
     * "1.19"; only major and minor are kept, e.g. "1.21".
     */
    public String defaultPatchTargetApiVersion() {
        if (serverPaperVersion != null && !serverPaperVersion.isZero()) {
            return serverPaperVersion.major() + "." + serverPaperVersion.minor();
        }

        SemanticVersion parsed = SemanticVersion.parse(serverPaperVersionRaw);
        if (!parsed.isZero()) {
            return parsed.major() + "." + parsed.minor();
        }

        return "1.19";
    }

    public boolean apiPatcherRestartAfterPatchCommand() {
        return apiPatcherSettings.restartAfterPatchCommand();
    }

    public boolean apiPatcherRestartAfterStartupPatch() {
        return apiPatcherSettings.restartAfterStartupPatch();
    }

    public String serverPaperVersionRaw() {
        return serverPaperVersionRaw;
    }

    public List<PluginInventoryEntry> scanPluginInventory() {
        return pluginIntelligenceService.scanInstalledPlugins();
    }

    public PluginAiAdvice analyzePlugin(String query) {
        return pluginIntelligenceService.analyzePlugin(query);
    }

    /**
     * Not edition-gated; each entry looks like "Name:enabled" or "Name:disabled", sorted without
     * regard to case.
     */
    public PluginActionResult plugmanList() {
        List<String> names = new ArrayList<>();
        for (Plugin loaded : getServer().getPluginManager().getPlugins()) {
            names.add(loaded.getName() + (loaded.isEnabled() ? ":enabled" : ":disabled"));
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return PluginActionResult.success("Plugins: " + String.join(", ", names));
    }

    /**
     * A name that is not loaded falls through to plugmanLoad, which looks for its jar, loads it
     * and then enables it.
     */
    public PluginActionResult plugmanEnable(String pluginName) {
        if (!plusEdition()) {
            return PluginActionResult.blocked("PlugMan tools are Plus-only.");
        }
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        if (plugin == null) {
            return plugmanLoad(pluginName);
        }
        if (plugin.isEnabled()) {
            return PluginActionResult.success(plugin.getName() + " is already enabled.");
        }
        getServer().getPluginManager().enablePlugin(plugin);
        return PluginActionResult.success(plugin.getName() + " enable requested.");
    }

    /**
     * Refuses to disable itself, since that would also disable the command handling this request.
     */
    public PluginActionResult plugmanDisable(String pluginName) {
        if (!plusEdition()) {
            return PluginActionResult.blocked("PlugMan tools are Plus-only.");
        }
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        if (plugin == null) {
            return PluginActionResult.failure("Plugin is not loaded: " + pluginName);
        }
        if (plugin == this) {
            return PluginActionResult.failure("Refusing to disable zSupportExtender from itself.");
        }
        getServer().getPluginManager().disablePlugin(plugin);
        return PluginActionResult.success(plugin.getName() + " disable requested.");
    }

    /**
     * Disables now and re-enables the same Plugin instance 20 ticks later, so classes are not read
     * again from the jar.
     */
    public PluginActionResult plugmanReload(String pluginName) {
        if (!plusEdition()) {
            return PluginActionResult.blocked("PlugMan tools are Plus-only.");
        }
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        if (plugin == null) {
            return plugmanLoad(pluginName);
        }
        if (plugin == this) {
            return PluginActionResult.failure("Use /zsupportextender reload for zSupportExtender.");
        }

        getServer().getPluginManager().disablePlugin(plugin);
        getServer().getScheduler().runTaskLater(this, () -> getServer().getPluginManager().enablePlugin(plugin), 20L);
        return PluginActionResult.success(plugin.getName() + " reload requested.");
    }

    /**
     * The jar is found by file name or by inventory entry; loadPlugin's checked failures become a
     * failure result, and a null return is reported separately.
     */
    public PluginActionResult plugmanLoad(String pluginOrJarName) {
        if (!plusEdition()) {
            return PluginActionResult.blocked("PlugMan tools are Plus-only.");
        }
        File jar = findPluginJar(pluginOrJarName);
        if (jar == null) {
            return PluginActionResult.failure("Could not find plugin jar: " + pluginOrJarName);
        }
        try {
            Plugin loaded = getServer().getPluginManager().loadPlugin(jar);
            if (loaded == null) {
                return PluginActionResult.failure("Paper did not load " + jar.getName() + ".");
            }
            getServer().getPluginManager().enablePlugin(loaded);
            return PluginActionResult.success(loaded.getName() + " loaded from " + jar.getName() + ".");
        } catch (InvalidPluginException | InvalidDescriptionException exception) {
            return PluginActionResult.failure("Load failed for " + jar.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Nothing happens for non-Plus editions, a null plugin, this plugin, or when
     * "autoRepairDisabledPlugins.enabled" (default true) is false; the work is delayed 40 ticks.
     */
    public void repairDisabledPlugin(Plugin disabledPlugin) {
        if (!plusEdition() || disabledPlugin == null || disabledPlugin == this) {
            return;
        }
        if (!getConfig().getBoolean("autoRepairDisabledPlugins.enabled", true)) {
            return;
        }

        getServer().getScheduler().runTaskLater(this, () -> {
            // Checked again inside the task because the plugin may have been re-enabled during the
            // two-second delay.
            if (disabledPlugin.isEnabled()) {
                return;
            }

            // Both patches run over the whole plugins directory, not only the disabled plugin's
            // jar, and their results are logged only when something changed.
            PluginApiPatchResult patchResult = runApiPatch(defaultPatchTargetApiVersion());
            MaterialCompatResult materialResult = runMaterialCompatPatch();
            if (patchResult.enabled() && patchResult.patchedCount() > 0) {
                getLogger().warning("Auto-repair patched " + patchResult.patchedCount()
                        + " jar(s) after " + disabledPlugin.getName() + " disabled.");
            }
            if (materialResult.enabled() && materialResult.changedFiles() > 0) {
                getLogger().warning("Auto-repair fixed " + materialResult.replacementCount()
                        + " item/material aliases in " + materialResult.changedFiles()
                        + " config file(s) and " + materialResult.changedJars() + " jar(s).");
            }

            // One re-enable attempt; a restart follows only if the plugin is still disabled and
            // "restartWhenStillDisabled" (default false) is set, and the restart guard stops
            // several failing plugins from queueing more than one.
            getServer().getPluginManager().enablePlugin(disabledPlugin);
            if (!disabledPlugin.isEnabled()
                    && getConfig().getBoolean("autoRepairDisabledPlugins.restartWhenStillDisabled", false)) {
                scheduleServerRestart("plugin auto-repair for " + disabledPlugin.getName());
            }
        }, 40L);
    }

    /**
     * Profile checks compare against each profile's candidate names, while the active-binding
     * checks compare only the single plugin name stored in each binding.
     */
    public boolean hasBaseProfileForPlugin(String pluginName, List<String> aliases) {
        return bridgeProfiles.stream().anyMatch(settings -> matchesPlugin(settings.pluginNameCandidates(), pluginName, aliases));
    }

    public boolean hasAdvancedProfileForPlugin(String pluginName, List<String> aliases) {
        return advancedBridgeProfiles.stream().anyMatch(settings -> matchesPlugin(settings.pluginNameCandidates(), pluginName, aliases));
    }

    public boolean hasActiveBaseBridgeForPlugin(String pluginName, List<String> aliases) {
        return activeBridgeBindings.stream().anyMatch(binding -> matchesPlugin(List.of(binding.pluginName()), pluginName, aliases));
    }

    public boolean hasActiveAdvancedBridgeForPlugin(String pluginName, List<String> aliases) {
        return activeAdvancedBridgeBindings.stream().anyMatch(binding -> matchesPlugin(List.of(binding.pluginName()), pluginName, aliases));
    }

    public String pluginVersionOf(Plugin target) {
        return PluginRuntimeCompat.pluginVersion(target);
    }

    /**
     * The same configured command serves every restart reason, and it runs as the console; on
     * success restartScheduled stays true, so no further restart can be queued.
     */
    private void executeRestart(String reason) {
        String restartCommand = autoMapSettings.restartCommand();
        boolean dispatched = getServer().dispatchCommand(getServer().getConsoleSender(), restartCommand);
        if (dispatched) {
            getLogger().warning("Restart command '" + restartCommand + "' dispatched (" + reason + ").");
            return;
        }

        getLogger().warning("Restart command '" + restartCommand + "' failed. Check if your restart plugin is installed.");
        if (autoMapSettings.hardShutdownIfRestartCommandFails()) {
            getLogger().warning("Falling back to hard shutdown.");
            getServer().shutdown();
            return;
        }

        // Clearing the flag here lets a later caller schedule another attempt after a failed
        // dispatch with no hard shutdown.
        restartScheduled = false;
    }

    /**
     * For 25 names and maxItems 20 it returns the first 20 joined, followed by " ... (+5 more)";
     * an empty list gives "none".
     */
    private static String summarizeNames(List<String> names, int maxItems) {
        if (names.isEmpty()) {
            return "none";
        }

        int limit = Math.min(maxItems, names.size());
        String shown = String.join(", ", names.subList(0, limit));
        if (names.size() > limit) {
            return shown + " ... (+" + (names.size() - limit) + " more)";
        }
        return shown;
    }

    private void refreshBridgeProfilesFromConfig() {
        bridgeProfiles = BridgeProfileLoader.load(getConfig());
        // Re-reads the advanced flag itself, so profile loading follows the current config even
        // when the caller did not refresh the flag.
        advancedCompatEnabled = getConfig().getBoolean("advancedCompat.enabled", true);
        advancedBridgeProfiles = advancedCompatEnabled ? AdvancedBridgeProfileLoader.load(getConfig()) : List.of();
        Set<String> watched = new LinkedHashSet<>();
        // Both groups use the base loader's key function; duplicates collapse, and the final
        // Set.copyOf yields an immutable set with no guaranteed order.
        watched.addAll(bridgeProfiles.stream()
                .flatMap(settings -> settings.pluginNameCandidates().stream())
                .map(BridgeProfileLoader::normalizedPluginKey)
                .collect(Collectors.toSet()));
        watched.addAll(advancedBridgeProfiles.stream()
                .flatMap(settings -> settings.pluginNameCandidates().stream())
                .map(BridgeProfileLoader::normalizedPluginKey)
                .collect(Collectors.toSet()));
        watchedPlugins = Set.copyOf(watched);
    }

    /**
     * Sums the added and updated counts but takes the larger scanned count instead of the sum.
     * Base: 40 scanned, 2 added; advanced: 38 scanned, 1 added gives 40 scanned, 3 added. Advanced
     * hooks are counted in the mapping slot, and the changed names are a union with base names
     * first.
     */
    private static AutoMapResult mergeAutoMapResults(AutoMapResult baseResult, AdvancedAutoMapResult advancedResult) {
        Set<String> changed = new LinkedHashSet<>(baseResult.changedPluginNames());
        changed.addAll(advancedResult.changedPluginNames());
        return new AutoMapResult(
                Math.max(baseResult.scannedPluginCount(), advancedResult.scannedPluginCount()),
                baseResult.addedProfileCount() + advancedResult.addedProfileCount(),
                baseResult.updatedProfileCount() + advancedResult.updatedProfileCount(),
                baseResult.addedVersionMappingCount() + advancedResult.addedHookCount(),
                List.copyOf(changed),
                baseResult.changedConfig() || advancedResult.changedConfig()
        );
    }

    private void detectServerPaperVersion() {
        // getMinecraftVersion is looked up reflectively so startup continues on servers whose
        // class lacks it; if that string does not parse, the Bukkit version string is tried, and
        // null becomes "unknown".
        serverPaperVersionRaw = readMinecraftVersionReflective();
        serverPaperVersion = SemanticVersion.parse(serverPaperVersionRaw);
        if (!serverPaperVersion.isZero()) {
            return;
        }

        String bukkitVersion = getServer().getBukkitVersion();
        serverPaperVersionRaw = bukkitVersion == null ? "unknown" : bukkitVersion;
        serverPaperVersion = SemanticVersion.parse(serverPaperVersionRaw);
    }

    /**
     * An unparsed version or one outside the effective range only logs a warning; every path
     * returns true.
     */
    private boolean validateServerCompatibility() {
        if (serverPaperVersion.isZero()) {
            getLogger().warning("Could not parse server version from '" + serverPaperVersionRaw + "'. Continuing in best-effort mode.");
            return true;
        }

        SemanticVersion minSupported = effectiveMinimumPaperVersion();
        if (serverPaperVersion.compareTo(minSupported) < 0) {
            getLogger().warning("Paper " + serverPaperVersionRaw + " is below configured minimum version "
                    + minSupported + ". Continuing in best-effort mode.");
        }

        SemanticVersion maxTested = effectiveMaximumPaperVersion();
        if (serverPaperVersion.compareTo(maxTested) > 0) {
            getLogger().warning("Paper " + serverPaperVersionRaw + " is newer than max tested version "
                    + maxTested + ". Running in best-effort mode.");
        }

        return true;
    }

    /**
     * Effective minimum is the later of the configured and edition minimums: configured 1.16 with
     * edition 1.18 gives 1.18. The maximum below takes the earlier of the two.
     */
    private SemanticVersion effectiveMinimumPaperVersion() {
        SemanticVersion configured = runtimeCompatibilitySettings.minPaperVersion();
        SemanticVersion editionMinimum = edition.minimumPaperVersion();
        return configured.compareTo(editionMinimum) < 0 ? editionMinimum : configured;
    }

    private SemanticVersion effectiveMaximumPaperVersion() {
        SemanticVersion configured = runtimeCompatibilitySettings.maxTestedPaperVersion();
        SemanticVersion editionMaximum = edition.maximumTargetVersion();
        return configured.compareTo(editionMaximum) > 0 ? editionMaximum : configured;
    }

    /**
     * First looks for a .jar file whose trimmed, lowercased name without the extension equals the
     * request, then checks plugin and jar names from the inventory scan; that second match returns
     * a File built from the entry's jar name.
     */
    private File findPluginJar(String pluginOrJarName) {
        File pluginsDirectory = getDataFolder().getParentFile();
        if (pluginsDirectory == null || !pluginsDirectory.isDirectory()) {
            return null;
        }

        String wanted = normalizeLookup(pluginOrJarName);
        File[] files = pluginsDirectory.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.toLowerCase(Locale.ROOT).endsWith(".jar") && normalizeLookup(name).equals(wanted)) {
                return file;
            }
        }

        for (PluginInventoryEntry entry : scanPluginInventory()) {
            if (normalizeLookup(entry.pluginName()).equals(wanted) || normalizeLookup(entry.jarName()).equals(wanted)) {
                return new File(pluginsDirectory, entry.jarName());
            }
        }
        return null;
    }

    /**
     * Trims, lowercases with the root locale, and removes a trailing ".jar", so "  MyPlugin.JAR "
     * becomes "myplugin"; null becomes an empty string.
     */
    private static String normalizeLookup(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".jar")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return normalized;
    }

    private String readMinecraftVersionReflective() {
        try {
            // Any reflective failure, including an exception thrown inside the method (wrapped in
            // InvocationTargetException), gives an empty string; so do non-String and blank
            // results.
            Object value = getServer().getClass().getMethod("getMinecraftVersion").invoke(getServer());
            if (!(value instanceof String version) || version.isBlank()) {
                return "";
            }
            return version;
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Keeps only major.minor, and returns an empty string when parsing yields zero, which
     * runApiPatch treats as invalid input.
     */
    private static String normalizeTargetApiVersion(String rawValue) {
        SemanticVersion version = SemanticVersion.parse(rawValue);
        if (version.isZero()) {
            return "";
        }
        return version.major() + "." + version.minor();
    }

    private void runStartupApiPatch() {
        // Runs only when both apiPatcher.enabled and runOnStartup are set; only the first error is
        // logged in full, and up to 10 patched names are listed.
        if (!apiPatcherSettings.enabled() || !apiPatcherSettings.runOnStartup()) {
            return;
        }

        String targetApi = defaultPatchTargetApiVersion();
        PluginApiPatchResult result = runApiPatch(targetApi);
        if (!result.enabled()) {
            getLogger().warning("Startup API patch skipped: " + result.note());
            return;
        }

        if (!result.errors().isEmpty()) {
            getLogger().warning("Startup API patch had " + result.errors().size() + " error(s). First: "
                    + result.errors().get(0));
        }

        if (result.patchedCount() <= 0) {
            return;
        }

        String summary = summarizeNames(result.patchedPlugins(), 10);
        getLogger().warning("Startup API patch modified " + result.patchedCount()
                + " plugin jar(s) for target API " + result.targetApiVersion() + ": " + summary);

        // A restart is needed for patched jars to take effect, and it is queued only when the
        // config asks for it.
        if (apiPatcherSettings.restartAfterStartupPatch()) {
            scheduleServerRestart("startup api patch");
        }
    }

    private void runStartupMaterialCompat() {
        // Needs a Plus edition and both material flags; unlike the API patch, it never schedules a
        // restart and only warns that one may be needed.
        if (!plusEdition() || !materialCompatSettings.enabled() || !materialCompatSettings.runOnStartup()) {
            return;
        }
        MaterialCompatResult result = runMaterialCompatPatch();
        if (!result.enabled()) {
            getLogger().warning("Startup material compat skipped: " + result.note());
            return;
        }
        if (!result.errors().isEmpty()) {
            getLogger().warning("Startup material compat had " + result.errors().size() + " error(s). First: "
                    + result.errors().get(0));
        }
        if (result.changedFiles() > 0) {
            getLogger().warning("Startup material compat fixed " + result.replacementCount()
                    + " item/material aliases in " + result.changedFiles()
                    + " file(s). Restart may be required for already-loaded plugins.");
        }
    }

    /**
     * Builds the wanted keys from the plugin name (kept even if blank) plus every non-blank alias
     * key, then returns true at the first candidate whose key is in that set; aliases must not be
     * null because it is streamed directly.
     */
    public boolean matchesPlugin(List<String> profileCandidates, String pluginName, List<String> aliases) {
        Set<String> wanted = new LinkedHashSet<>();
        wanted.add(BridgeProfileLoader.normalizedPluginKey(pluginName));
        aliases.stream()
                .map(BridgeProfileLoader::normalizedPluginKey)
                .filter(alias -> !alias.isBlank())
                .forEach(wanted::add);

        for (String candidate : profileCandidates) {
            if (wanted.contains(BridgeProfileLoader.normalizedPluginKey(candidate))) {
                return true;
            }
        }
        return false;
    }

    /**
     * blocked and failure both set success to false, so only the message tells callers which it
     * was.
     */
    public record PluginActionResult(boolean success, String message) {
        /**
         * success gives true; failure and blocked below both give false with the given message.
         */
        public static PluginActionResult success(String message) {
            return new PluginActionResult(true, message);
        }

        public static PluginActionResult failure(String message) {
            return new PluginActionResult(false, message);
        }

        public static PluginActionResult blocked(String message) {
            return new PluginActionResult(false, message);
        }
    }
}
