// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);
}
