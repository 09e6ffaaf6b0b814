// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: sync tasks run on the server's ticks,
// in the order they were scheduled; async tasks run on a thread of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Logger logger;
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1L);
    }

    /** A delay under one tick runs on the next tick; a period under one runs once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        incoming.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick, -1L);
        async.execute(() -> run(scheduled));
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        incoming.forEach(task -> cancelIfOwned(task, plugin));
        tasks.forEach(task -> cancelIfOwned(task, plugin));
    }

    private static void cancelIfOwned(BukkitTask task, Plugin plugin) {
        if (task.owner == plugin) {
            task.cancel();
        }
    }

    /** Stand-in hook: one server tick runs the sync tasks that are due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.isCancelled() && task.nextTick <= currentTick) {
                run(task);
                task.nextTick += task.period;
                if (task.period < 1) {
                    task.cancel();
                }
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Stand-in hook: waits for every async task started so far. */
    public void awaitAsync() {
        try {
            async.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Stand-in hook: whether a one-off sync task waits for the next tick. */
    public boolean hasTaskDueNextTick() {
        return Stream.concat(incoming.stream(), tasks.stream())
                .anyMatch(t -> !t.isCancelled() && t.period < 1 && t.nextTick <= currentTick + 1);
    }

    public void shutdown() {
        async.shutdownNow();
    }

    private void run(BukkitTask task) {
        try {
            task.work.run();
        } catch (Throwable ex) {
            logger.log(Level.WARNING, "La tarea de " + task.owner.getName() + " lanzo una excepcion", ex);
        }
    }
}
