// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    // Set by JavaPluginLoader around the constructor call, so fields are ready in the constructor.
    static final ThreadLocal<JavaPluginLoader.Init> PENDING = new ThreadLocal<>();

    private final JavaPluginLoader.Init init;
    private final List<PluginCommand> commands = new ArrayList<>();
    private boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        init = PENDING.get();
        if (init == null) {
            throw new IllegalStateException("JavaPlugin must be made by the plugin loader");
        }
        init.description().getCommands().forEach((name, props) -> {
            List<String> aliases = new ArrayList<>();
            Object value = props.get("aliases");
            if (value instanceof List<?> list) {
                list.forEach(a -> aliases.add(String.valueOf(a)));
            } else if (value != null) {
                aliases.add(value.toString());
            }
            commands.add(new PluginCommand(name, aliases, this));
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    // Called by JavaPluginLoader: the flag is set before onEnable and cleared after onDisable.
    void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        boolean result = enabled;
        this.enabled = true;
        try {
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + getName(), t);
            result = false;
        }
        this.enabled = result;
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // No defaults are attached from the jar's config.yml, whereas Bukkit's reloadConfig sets
        // that file as the defaults, so missing keys fall back to it.
        YamlConfiguration loaded = new YamlConfiguration();
        if (configFile().exists()) {
            try {
                loaded.load(configFile());
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not load " + configFile(), e);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            ((YamlConfiguration) getConfig()).save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        try (JarFile jar = new JarFile(getFile())) {
            ZipEntry entry = jar.getEntry("config.yml");
            // A missing config.yml only logs a warning here; Bukkit's saveDefaultConfig goes
            // through saveResource, which throws IllegalArgumentException when the jar has no such
            // entry.
            if (entry == null) {
                getLogger().warning("No config.yml in " + getFile().getName());
                return;
            }
            Files.createDirectories(getDataFolder().toPath());
            try (InputStream in = jar.getInputStream(entry)) {
                Files.copy(in, configFile().toPath());
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save default config to " + configFile(), e);
        }
    }

    public File getDataFolder() {
        return init.dataFolder();
    }

    public File getFile() {
        return init.file();
    }

    public Server getServer() {
        return init.server();
    }

    public Logger getLogger() {
        return init.logger();
    }

    public PluginCommand getCommand(String name) {
        // Only this plugin's own names and aliases match here, whereas Bukkit's getCommand also
        // resolves the "pluginname:command" form through the server's command map.
        for (PluginCommand command : commands) {
            if (command.getName().equalsIgnoreCase(name)
                    || command.getAliases().stream().anyMatch(name::equalsIgnoreCase)) {
                return command;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return init.description().getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return init.description();
    }
}
