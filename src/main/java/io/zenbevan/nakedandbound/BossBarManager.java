/*
 * Shows one shared boss bar to survival-mode players, giving the day, health in hearts and the
 * game phase, and refreshes it every 10 ticks through tick(). start() calls stop() first, so it
 * always rebuilds from nothing. stop() cancels the timer, empties the bar and drops any temporary
 * suffix. The on/off switch is the config key "bossbar-enabled", which tick() reads each time, so
 * setEnabled takes effect at once and persists. pulseMessage stores a timed suffix that tick()
 * appends to the title until it expires.
 */
package io.zenbevan.nakedandbound;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class BossBarManager {

  private final NakedAndBoundPlugin plugin;
  private final GameState state;

  private BossBar bar;
  private BukkitTask task;

  private String tempSuffix = null;
  private long tempUntilMs = 0L;

  public BossBarManager(NakedAndBoundPlugin plugin, GameState state) {
    this.plugin = plugin;
    this.state = state;
  }

  public void start() {
    // Clearing first means calling start() again never leaves an old timer or bar running.
    stop();

    bar = Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SEGMENTED_10);
    bar.setVisible(true);

    boolean enabled = plugin.getConfig().getBoolean("bossbar-enabled", true);
    if (enabled) {
      for (Player p : Bukkit.getOnlinePlayers()) {
        if (p.getGameMode() != GameMode.SURVIVAL) continue;
        bar.addPlayer(p);
      }
    }

    // An initial delay of 0 fills the title at once instead of leaving it empty for half a second.
    task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 10L); // 0.5s
  }

  public void stop() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    if (bar != null) {
      bar.removeAll();
      bar.setVisible(false);
      bar = null;
    }
    tempSuffix = null;
    tempUntilMs = 0L;
  }

  public void onPlayerJoin(Player p) {
    // Does nothing before start() or after stop(), because the bar is null then.
    if (bar == null) return;
    if (!isEnabled()) return;
    if (p.getGameMode() != GameMode.SURVIVAL) return;
    bar.addPlayer(p);
  }

  public void onGamemodeToSurvival(Player p) {
    onPlayerJoin(p);
  }

  public void setEnabled(boolean enabled) {
    plugin.getConfig().set("bossbar-enabled", enabled);
    plugin.saveConfig();

    // The setting is saved even when no bar exists, so it applies at the next start().
    if (bar == null) return;
    if (!enabled) {
      bar.removeAll();
      bar.setVisible(false);
    } else {
      bar.setVisible(true);
      for (Player p : Bukkit.getOnlinePlayers()) {
        if (p.getGameMode() == GameMode.SURVIVAL && !bar.getPlayers().contains(p)) {
          bar.addPlayer(p);
        }
      }
    }
  }

  public boolean isEnabled() {
    return plugin.getConfig().getBoolean("bossbar-enabled", true);
  }

  public void pulseMessage(String suffix, int seconds) {
    if (suffix == null || suffix.isBlank()) return;
    this.tempSuffix = suffix;
    // Multiplying by 1000L widens to long before the multiply, so large second counts cannot
    // overflow int; 5 seconds gives now + 5000 ms.
    this.tempUntilMs = System.currentTimeMillis() + (seconds * 1000L);
  }

  private void tick() {
    if (bar == null) return;

    // Players removed here are added back by the membership loop once the game is active and
    // enabled again.
    if (!state.isActive() || !isEnabled()) {
      bar.setVisible(false);
      bar.removeAll();
      return;
    }
    bar.setVisible(true);

    double cur = state.getCurrentHealthPoints();
    double max = state.getMaxHealthPoints();
    // The value is clamped to the 0–1 range the bar accepts, so 25 of 20 gives 1.0, and a max of 0
    // gives 0 instead of dividing by zero.
    double progress = (max <= 0.0) ? 0.0 : Math.max(0.0, Math.min(1.0, cur / max));
    bar.setProgress(progress);

    // Color reflects the current phase
    bar.setColor(switch (state.getPhase()) {
      case RUNNING -> BarColor.BLUE;
      case FROZEN_DAY_END -> BarColor.WHITE;
      case PAUSED -> BarColor.PURPLE;
      case FAILED -> BarColor.RED;
      default -> BarColor.BLUE;
    });

    // Ensure membership rules
    for (Player p : Bukkit.getOnlinePlayers()) {
      // The check runs on every tick, so a game mode change that never calls onGamemodeToSurvival
      // is still picked up within half a second.
      boolean shouldHave = (p.getGameMode() == GameMode.SURVIVAL);
      boolean has = bar.getPlayers().contains(p);
      if (!shouldHave && has) bar.removePlayer(p);
      if (shouldHave && !has) bar.addPlayer(p);
    }

    // Build title
    String phaseText = switch (state.getPhase()) {
      case RUNNING -> "";
      case FROZEN_DAY_END -> "| Frozen (Day Ended)";
      case PAUSED -> "| Paused";
      case FAILED -> "| Mission Failed";
      default -> "Stopped";
    };

    // Health points are halved into hearts, so 19 of 20 shows as "9.5/10".
    String hearts = trim1(cur / 2.0) + "/" + trim1(max / 2.0);
    String title = "§fDay §b" + state.getDay() + " §7| §c❤ §f" + hearts + " §f" + phaseText;

    long now = System.currentTimeMillis();
    if (tempSuffix != null && now <= tempUntilMs) {
      title += " §8• §f" + tempSuffix;
    } else {
      // An expired suffix is dropped on the first tick after its deadline.
      tempSuffix = null;
    }

    bar.setTitle(title);
  }

  private static String trim1(double d) {
    // Values within 0.0001 of a whole number print without decimals, so 10.00003 gives "10". Other
    // values get one decimal, and Locale.US keeps the separator a dot.
    if (Math.abs(d - Math.round(d)) < 0.0001) return Integer.toString((int) Math.round(d));
    return String.format(Locale.US, "%.1f", d);
  }
}
