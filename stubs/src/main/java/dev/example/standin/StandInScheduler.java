// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package dev.example.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

final class StandInScheduler implements BukkitScheduler {
    private record Task(Plugin plugin, Runnable runnable, long due) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private final Logger log;
    private long currentTick;

    StandInScheduler(Logger log) {
        this.log = log;
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delayTicks)));
    }

    /**
     * Time advances only when tick() is called, unlike Paper, whose scheduler runs on the server's
     * own tick loop.
     */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        tasks.removeIf(t -> t.due() <= currentTick && due.add(t));
        for (Task task : due) {
            if (!task.plugin().isEnabled()) {
                continue;
            }
            try {
                task.runnable().run();
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Task of " + task.plugin().getName() + " failed", t);
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin() == plugin);
    }
}
