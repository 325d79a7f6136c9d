package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler: tasks run on the main thread, counted in ticks (20 a second).
 * A period of 0 or less runs the task once.
 */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task, long delay, long period);
}
