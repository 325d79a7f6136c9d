package com.velocitypowered.api.scheduler;

import java.time.Duration;

/**
 * Stand-in for Velocity's Scheduler: buildTask(plugin, task).repeat(period).schedule() runs the
 * task now and then once every period, until cancelled.
 */
public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        TaskBuilder repeat(Duration period);

        ScheduledTask schedule();
    }
}
