// Stand-in of the Minecraft server's scheduler: tasks run on the server thread, in order, as the
// ticks they wait for come round.
package standin;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    private static final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable work;
        final long due;
        final long order;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable work, long due, long order) {
            this.owner = owner;
            this.work = work;
            this.due = due;
            this.order = order;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final StandInServer server;
    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>(16,
            Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
    private final AtomicLong order = new AtomicLong();
    private volatile long currentTick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    /** Work handed in from any thread runs at the next tick at the soonest. */
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Null or disabled plug-ins are accepted; Bukkit rejects both.
        Task t = new Task(plugin, task, currentTick + Math.max(1, delay), order.incrementAndGet());
        queue.add(t);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : queue) if (t.owner == plugin) t.cancel();
        queue.removeIf(t -> t.owner == plugin);
    }

    /** One server tick, on the server thread: runs every task that is due by now. */
    void tick() {
        currentTick++;
        Task t;
        while ((t = queue.peek()) != null && t.due <= currentTick) {
            queue.poll();
            if (t.cancelled) continue;
            // Errors are not caught; Bukkit logs any Throwable from a task.
            try {
                t.work.run();
            } catch (RuntimeException e) {
                server.print("WARNING: a task threw " + e);
            }
        }
    }
}
