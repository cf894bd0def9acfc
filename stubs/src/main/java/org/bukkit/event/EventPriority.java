// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
