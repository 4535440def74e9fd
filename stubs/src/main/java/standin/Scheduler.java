// Stand-in for Paper's server (not Paper's code): runs tasks on the one main thread, counted in ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Consumer<BukkitTask> body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Consumer<BukkitTask> body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask add(Plugin plugin, Consumer<BukkitTask> body, long delay, long period) {
        Task t = new Task(plugin, body, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, t -> task.run(), 1L, -1L); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, t -> task.run(), delay, -1L); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, unlike Bukkit, where a negative period runs
        // the task only once.
        return add(plugin, t -> task.run(), delay, Math.max(1L, period));
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        // As in the Runnable form, a negative period here repeats every tick rather than running
        // once as in Bukkit.
        add(plugin, task::accept, delay, Math.max(1L, period));
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancel();
    }

    /** Cancels every task of a plugin, as the host does when it disables the plugin. */
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** One server tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.due > currentTick) continue;
            try {
                t.body.accept(t);
            } catch (Throwable e) {
                t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " generated an exception", e);
            }
            if (t.period > 0) t.due = currentTick + t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
