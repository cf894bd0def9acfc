// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

// Stand-in plumbing: loads plugin jars and switches plugins on and off for the server's plugin manager.
public final class JavaPluginLoader {
    record Init(Server server, PluginDescriptionFile description, File dataFolder, File file, Logger logger) {
    }

    private final Server server;
    private final File pluginsDirectory;
    private final Function<String, Logger> loggers;

    public JavaPluginLoader(Server server, File pluginsDirectory, Function<String, Logger> loggers) {
        this.server = server;
        this.pluginsDirectory = pluginsDirectory;
        this.loggers = loggers;
    }

    public Plugin loadPlugin(File jar) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar)) {
            ZipEntry entry = jarFile.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream in = jarFile.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        } catch (IOException e) {
            throw new InvalidPluginException(e);
        }
        try {
            ClassLoader classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    JavaPluginLoader.class.getClassLoader());
            Class<?> main = Class.forName(description.getMain(), true, classLoader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new InvalidPluginException("Main class '" + description.getMain() + "' does not extend JavaPlugin");
            }
            JavaPlugin.PENDING.set(new Init(server, description, new File(pluginsDirectory, description.getName()),
                    jar, loggers.apply(description.getName())));
            return (JavaPlugin) main.getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginException("Cannot find main class '" + description.getMain() + "'");
        } catch (InvocationTargetException e) {
            throw new InvalidPluginException(e.getCause());
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError e) {
            throw new InvalidPluginException(e);
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    /**
     * No PluginEnableEvent or PluginDisableEvent is fired here, whereas Bukkit's loader calls
     * these events when it enables or disables a plugin.
     */
    public void setEnabled(Plugin plugin, boolean enabled) {
        ((JavaPlugin) plugin).setEnabled(enabled);
    }
}
