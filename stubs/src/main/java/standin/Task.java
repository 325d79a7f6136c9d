package standin;

import com.velocitypowered.api.scheduler.ScheduledTask;

/**
 * A task of the stand-in's one scheduler, which serves both the server and the proxy.
 */
class Task implements ScheduledTask {
    final Runnable run;
    long due;
    final long period;
    boolean cancelled;

    Task(Runnable run, long due, long period) {
        this.run = run;
        this.due = due;
        this.period = period;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
