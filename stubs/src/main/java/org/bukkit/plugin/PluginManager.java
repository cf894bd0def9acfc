// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin[] getPlugins();

    Plugin getPlugin(String name);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    Plugin loadPlugin(File jar) throws InvalidPluginException, InvalidDescriptionException;

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
