/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/**
 * Sync tasks and timers run on the main thread, the one that calls tick(); async tasks run on
 * threads of their own.
 */
public final class BukkitScheduler {
    private final List<Task> syncTasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1L, delay), period);
        syncTasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task, 0L, 0L);
        Thread thread = new Thread(() -> {
            if (!scheduled.isCancelled()) {
                task.run();
            }
        }, "async-" + plugin.getName());
        thread.setDaemon(true);
        thread.start();
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        syncTasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /**
     * Advances the server by one tick and runs the sync tasks that are due.
     */
    public synchronized void tick() {
        currentTick++;
        for (Task task : syncTasks) {
            if (!task.isCancelled() && task.nextRun <= currentTick) {
                // A period of 0 or less runs once here; CraftBukkit repeats a timer with period 0
                // every tick.
                task.nextRun = task.period > 0 ? currentTick + task.period : Long.MAX_VALUE;
                task.runnable.run();
                if (task.period <= 0) {
                    task.cancel();
                }
            }
        }
        syncTasks.removeIf(Task::isCancelled);
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
