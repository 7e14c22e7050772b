package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler: tasks run on the server's main thread, which calls tick 20
 * times a second. A delay of 0 runs on the next tick, as Bukkit does.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.forEach(task -> task.cancelled |= task.owner == plugin);
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                task.nextRun += task.period;
                // A period of 0 or less runs once here, where CraftBukkit turns a period of 0 into
                // 1 and repeats the task every tick.
                task.cancelled = task.period <= 0;
                try {
                    task.task.run();
                } catch (RuntimeException e) {
                    task.owner.getLogger().severe("Task threw an exception: " + e);
                    e.printStackTrace();
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
