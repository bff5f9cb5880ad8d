// Stand-in of the Bukkit API (no registry serves it).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the server thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    /** Runs on the server thread after the given number of ticks (20 a second). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    void cancelTasks(Plugin plugin);
}
