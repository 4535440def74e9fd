package io.zenbevan.nakedandbound;

import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * DayPoller
 *
 * Monitors the primary world's time while the game is running
 * and tracks time rollover.
 * - Safe to start/stop/reset at any time
 */
public final class DayPoller {

  private final NakedAndBoundPlugin plugin;
  private final GameState state;

  private BukkitTask task;

  // Last observed in-game time for the primary world
  private long lastTime = -1L;

  // A drop in time counts as a wrap only if the new time is at or below this
  private static final long WRAP_BUFFER = 1000L;

  public DayPoller(NakedAndBoundPlugin plugin, GameState state) {
    this.plugin = plugin;
    this.state = state;
  }

  /**
   * Starts polling the world time.
   */
  public void start() {
    stop();

    // Poll once per second
    task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
      if (state.getPhase() != GameState.Phase.RUNNING) {
        return;
      }

      World w = plugin.primaryWorld();
      if (w == null) return;

      long t = w.getTime();

      // Detect wrap-around
      if (lastTime >= 0L) {
        boolean wrapped = t < lastTime && t <= WRAP_BUFFER;
      }

      lastTime = t;
    }, 20L, 20L); // 1 second
  }

  public void stop() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    lastTime = -1L;
  }

  public void resetTimeTracking() {
    lastTime = -1L;
  }
}
