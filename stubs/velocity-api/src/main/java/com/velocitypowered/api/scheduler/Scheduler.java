/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on real timers: once after the delay, or after the delay and then at every repeat.
 */
public final class Scheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "velocity-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The plugin argument is ignored; Velocity rejects a non-plugin object.
     */
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    public final class TaskBuilder {
        private final Runnable task;
        private Duration delay = Duration.ZERO;
        private Duration repeat;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        public TaskBuilder repeat(Duration repeat) {
            this.repeat = repeat;
            return this;
        }

        public ScheduledTask schedule() {
            var future = repeat == null
                    ? executor.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS)
                    : executor.scheduleAtFixedRate(task, delay.toMillis(), repeat.toMillis(), TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }
    }
}
