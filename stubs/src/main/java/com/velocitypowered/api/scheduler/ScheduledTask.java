package com.velocitypowered.api.scheduler;

/**
 * Stand-in for Velocity's ScheduledTask.
 */
public interface ScheduledTask {
    void cancel();
}
