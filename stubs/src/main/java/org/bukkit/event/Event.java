// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.event;

public abstract class Event {
}
