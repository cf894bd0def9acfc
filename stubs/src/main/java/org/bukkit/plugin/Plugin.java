// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();
}
