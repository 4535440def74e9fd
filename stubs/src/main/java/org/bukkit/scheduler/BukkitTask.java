// Stand-in for Paper's API (not Paper's code).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
