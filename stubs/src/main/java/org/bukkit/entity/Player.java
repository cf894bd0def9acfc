// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOp();
}
