// Stand-in for the Bukkit API's BukkitScheduler: tasks run on server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(new Task(plugin, task, 1, -1)); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Bukkit's scheduler runs such a task only
        // once.
        return add(new Task(plugin, task, delay, Math.max(1, period)));
    }

    public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.plugin == plugin) t.cancel(); }); }

    private Task add(Task task) {
        tasks.add(task);
        return task;
    }

    /** Stand-in only: the ticks run so far. */
    public long currentTick() { return tick; }

    /** Stand-in only: advances one tick and runs the tasks due. */
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > tick) continue;
            try { task.run.run(); }
            catch (RuntimeException failure) { task.plugin.getLogger().log(Level.WARNING, "Task failed", failure); }
            if (task.period > 0) task.due = tick + task.period; else task.cancel();
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
