/*
 * Runs the /naked command and its tab completion for a shared-health survival run. Each subcommand
 * checks a permission and the current GameState phase, then drives HealthSync, FreezeController,
 * BossBarManager, DayPoller, GameplayListener and the plugin's optional wildcard, survival and
 * decay controllers in a fixed order. Start resets the run, may scatter survival players, sets the
 * shared HP pool, begins day 1 and starts the day poller. Pause, resume, completed and endgame
 * move the phase among RUNNING, PAUSED, FROZEN_DAY_END, FAILED and STOPPED. The two end paths
 * capture the day and elapsed time before resetting, broadcast an MVP summary built from the
 * damage and healing snapshots, and teleport survival players back near the stored start location.
 */
package io.zenbevan.nakedandbound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Acts as both executor and tab completer. It keeps no per-invocation state of its own, so every
 * subcommand reads and writes the shared GameState and persists changes through
 * plugin.saveState().
 */
public final class NakedCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to config, scheduling, state persistence and the wildcard, survival and decay
     * controllers; each controller getter is null-checked before use.
     */
    private final NakedAndBoundPlugin plugin;
    /**
     * Holds the shared run state: phase, day, shared HP, task, start location, run start time and
     * the damage and healing ledgers read by the stats and MVP output.
     */
    private final GameState state;
    private final HealthSync healthSync;
    /**
     * Applies or lifts player freezing and shows titles to everyone; several calls to it sit in
     * catch blocks, so a failure there does not stop the phase change around it.
     */
    private final FreezeController freezer;
    private final BossBarManager bossBar;
    /**
     * Started by start and resume and stopped by pause, completed and endgame; resetTimeTracking
     * is always called just before start.
     */
    private final DayPoller dayPoller;
    /**
     * Supplies the freeze watcher start and stop and the per-player health baseline seeding that
     * follows every change to shared HP.
     */
    private final GameplayListener gameplayListener;

    /**
     * Only stores the collaborators; no work happens until a command or tab completion arrives.
     */
    public NakedCommand(NakedAndBoundPlugin plugin,
                        GameState state,
                        HealthSync healthSync,
                        FreezeController freezer,
                        BossBarManager bossBar,
                        DayPoller dayPoller,
                        GameplayListener gameplayListener) {
        this.plugin = plugin;
        this.state = state;
        this.healthSync = healthSync;
        this.freezer = freezer;
        this.bossBar = bossBar;
        this.dayPoller = dayPoller;
        this.gameplayListener = gameplayListener;
    }

    /**
     * Dispatches on the lower-cased first argument. Every branch returns true, so Bukkit never
     * prints the command's usage text; problems are reported through messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Open UI if no args and player
        if (args.length == 0 && sender instanceof Player player) {
            if (has(sender, "zenbevan.nakedbound.start")) {
                plugin.getGameSetupGUI().openGUI(player);
            }
            return true;
        }

        // Locale.ROOT keeps matching independent of the server locale, e.g. "START" becomes
        // "start" everywhere.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "start" -> {
                if (!has(sender, "zenbevan.nakedbound.start")) return true;

                // Only a STOPPED game may be started; any other phase, including PAUSED or FAILED,
                // is refused with the configured message.
                if (state.getPhase() != GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.already-running")));
                    return true;
                }

                // Reloaded first so the HP mode, scatter, starting items and summary settings read
                // below reflect the current file.
                plugin.reloadConfig();

                boolean dynamicHp = plugin.getConfig().getBoolean("dynamically-calculate-hp", false);

                double max;
                final int participants;

                // In dynamic mode the pool is 20 points per survival player, and it is written
                // back to config so later reloads see it. Three survival players give 60 points
                // (30 hearts). With zero survival players the command aborts before any state
                // changes.
                if (dynamicHp) {
                    participants = (int) Bukkit.getOnlinePlayers().stream()
                            .filter(p -> p.getGameMode() == GameMode.SURVIVAL)
                            .count();

                    if (participants <= 0) {
                        sender.sendMessage(Text.prefix(plugin.getConfig()) + "§cNo survival players online to start a run.");
                        return true;
                    }

                    max = participants * 20.0;
                    plugin.getConfig().set("max-health-points", max);
                    plugin.saveConfig();
                } else {
                    // Static mode takes the configured pool and replaces anything below 1 with 20.
                    // The participant count is taken the same way in both modes.
                    max = plugin.getConfig().getDouble("max-health-points", 20.0);
                    if (max < 1) {
                        max = 20.0;
                    }

                    participants = (int) Bukkit.getOnlinePlayers().stream()
                            .filter(p -> p.getGameMode() == GameMode.SURVIVAL)
                            .count();
                }

                // State left from a previous run is cleared before anything new is set. The
                // listener's runtime caches are reset right after, so per-player data from the
                // last run does not carry into day 1.
                plugin.resetGameStateForStart();
                gameplayListener.resetRuntimeCachesForNewRun();

                // Scatter players near the starter
                if (sender instanceof Player starterPlayer) {
                    scatterPlayersNearStarter(starterPlayer);
                }

                // Lifts any freeze left over from before. A failure here is swallowed, so the
                // start still continues.
                try {
                    freezer.applyFreeze(false);
                } catch (Throwable e) {}

                state.setMaxHealthPoints(max);
                state.setCurrentHealthPoints(max);

                // Natural regeneration is turned off in every world from getWorlds; resume repeats
                // this.
                for (World w : Bukkit.getWorlds()) {
                    w.setGameRule(GameRule.NATURAL_REGENERATION, false);
                }

                // The phase becomes RUNNING before the controllers are enabled and before the
                // freeze watcher starts.
                state.setPhase(GameState.Phase.RUNNING);
                state.setDay(1);
                state.resetNoDamageStreak();
                state.setManualFreeze(false);

                // Set run start timestamp (only at /naked start)
                state.setRunStartedAtMs(System.currentTimeMillis());

                // Store start location for end teleport
                if (sender instanceof Player starterPlayer) {
                    // Kept so completed and endgame can bring survival players back. A console
                    // start stores nothing here, and teleportPlayersToStart returns early when no
                    // location is stored.
                    state.setStartLocation(starterPlayer.getLocation());
                }

                // Initialize wildcard controller
                if (state.isWildcardEnabled() && plugin.getWildcardController() != null) {
                    // Delayed 40 ticks (two seconds). The lambda reads state.getDay() when it runs
                    // rather than capturing the day now.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        plugin.getWildcardController().onDayStart(state.getDay());
                    }, 40L);
                }

                // Initialize survival mode
                if (state.isSurvivalEnabled() && plugin.getSurvivalModeController() != null) {
                    plugin.getSurvivalModeController().enable();
                }

                // Initialize decay controller
                if (state.isDecayEnabled() && plugin.getDecayModeController() != null) {
                    plugin.getDecayModeController().enable();
                }

                // Snapshot active players
                Set<UUID> ids = new HashSet<>();
                for (Player p : Bukkit.getOnlinePlayers()) ids.add(p.getUniqueId());
                state.setActivePlayers(ids);

                // Apply current shared HP to online players
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getGameMode() != GameMode.SURVIVAL) continue;
                    healthSync.applyToPlayerIfSurvival(p);
                }
                healthSync.syncAllNow();

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getGameMode() != GameMode.SURVIVAL) continue;
                    gameplayListener.seedHealthBaseline(p);
                }

                // Reset per-day and per-run damage/healing ledgers
                state.clearDamageTaken();
                state.clearDailyStats();
                state.clearDamageBuckets();

                // Starting items (golden apples, etc.)
                giveStartingItems();

                freezer.resumeCue();
                freezer.titleAll("&aGo!", "&fDay " + state.getDay() + " begins", 0, 30, 10);

                // The task is cleared before a new pick. A disabled or empty task list therefore
                // leaves it null, and that same value goes to the start summary.
                state.clearCurrentTask();
                String task = pickRandomTask();
                state.setCurrentTask(task);

                sendStartSummary(sender, participants, max, task);

                // The watcher starts only once the phase is RUNNING and HP is in place.
                gameplayListener.startFreezeWatcher();

                // Reset in-game time to morning
                plugin.setAllWorldTimes(0L);

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getGameMode() != GameMode.SURVIVAL) continue;

                    // Each survival player has food, fire and potion effects reset. The rest
                    // statistic is zeroed inside its own catch, so one failure does not skip the
                    // remaining players.
                    resetFood(p);

                    try {
                        p.setStatistic(Statistic.TIME_SINCE_REST, 0);
                    } catch (Throwable ignored) {}
                }

                // Time tracking is reset after the world time change and before the poller starts.
                // State is saved last, after every field for the run is set.
                dayPoller.resetTimeTracking();
                dayPoller.start();
                plugin.saveState();
                return true;
            }

            // Needs the endgame permission. Only a RUNNING game can be completed; PAUSED,
            // FROZEN_DAY_END and FAILED are told to resume first.
            case "completed" -> {
                if (!has(sender, "zenbevan.nakedbound.endgame")) return true;

                if (state.getPhase() == GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eThere is no game running.");
                    return true;
                }
                if (state.getPhase() != GameState.Phase.RUNNING) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eThe game isn't currently running. (Use /naked resume first)");
                    return true;
                }

                // The day, task and time line are captured here because buildEndTimeLine reads the
                // current day and run start, and both are zeroed further down.
                int completedDay = state.getDay();
                String task = state.getCurrentTask();
                String took = buildEndTimeLine();

                // The freeze watcher and day poller stop before any cleanup, so neither acts on
                // the half-reset state.
                gameplayListener.stopFreezeWatcher();
                dayPoller.stop();

                // Clean up wildcard effects
                if (plugin.getWildcardController() != null) {
                    // Wildcard, survival and decay effects are removed whether or not the mode was
                    // enabled for this run; survival and decay also reset each online player.
                    plugin.getWildcardController().clearAllModifierEffects();
                }

                // Clean up survival mode effects
                if (plugin.getSurvivalModeController() != null) {
                    plugin.getSurvivalModeController().disable();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        plugin.getSurvivalModeController().resetPlayer(p);
                    }
                }

                // Clean up decay controller
                if (plugin.getDecayModeController() != null) {
                    plugin.getDecayModeController().disable();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        plugin.getDecayModeController().resetPlayer(p);
                    }
                }

                // Active players are cleared before the freeze is lifted and the celebration
                // starts.
                state.clearActivePlayers();

                try { freezer.applyFreeze(false); } catch (Throwable ignored) {}

                freezer.titleAll("&a&lCONGRATS!", "&fCompleted on day &b" + completedDay, 10, 80, 20);

                String taskText = (task == null || task.trim().isEmpty()) ? "No task set" : task.trim();
                Bukkit.broadcastMessage(Text.prefix(plugin.getConfig())
                        + "§2Completed! §7Task: §f" + taskText
                        + " §8• §7Time: §f" + took
                        + " §8• §7Days: §f" + completedDay);

                // Ten seconds of particles, sounds and fireworks, scheduled on its own timer while
                // the rest of this branch continues.
                playCelebration(10);

                // The MVP summary reads the ledgers before anything clears them.
                // teleportPlayersToStart then clears the stored location and saves state itself.
                broadcastMvpSummary("§2§lMVP Summary (Completed)", completedDay, took);

                teleportPlayersToStart();

                // HP is restored from the reloaded config, using 40 when the key is missing.
                plugin.reloadConfig();
                double max = plugin.getConfig().getDouble("max-health-points", 40.0);
                state.setMaxHealthPoints(max);
                state.setCurrentHealthPoints(max);

                // Day 0 together with STOPPED marks no run; calculateGameplayTime returns "0s" for
                // day 0.
                state.setDay(0);
                state.setPhase(GameState.Phase.STOPPED);
                state.setManualFreeze(false);

                // Clear run timer
                state.setRunStartedAtMs(0L);

                // State is saved before syncAllNow pushes the restored pool to players. Only the
                // streak and daily stats are reset afterwards, so all-time ledgers remain for
                // /naked stats until the next start clears them.
                plugin.saveState();
                healthSync.syncAllNow();

                state.resetNoDamageStreak();
                state.clearDailyStats();
                return true;
            }

            case "freeze" -> {
                // Checked with hasPermission directly rather than has(), so a sender without it
                // gets no message. The manual flag is saved before the freeze is applied.
                if (!sender.hasPermission("zenbevan.nakedbound.admin")) return true;
                state.setManualFreeze(true);
                plugin.saveState();
                freezer.applyFreeze(true);
                freezer.titleAll("&bFreeze", "&7Players locked in place.", 5, 40, 10);
                sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c("&aManual freeze enabled."));
                return true;
            }

            case "unfreeze" -> {
                if (!sender.hasPermission("zenbevan.nakedbound.admin")) return true;
                state.setManualFreeze(false);
                plugin.saveState();

                // Clearing the manual flag lifts the freeze only in RUNNING or STOPPED. PAUSED,
                // FROZEN_DAY_END and FAILED keep players locked, though the title still says they
                // can move.
                boolean shouldRemainFrozen =
                        (state.getPhase() == GameState.Phase.PAUSED)
                                || (state.getPhase() == GameState.Phase.FROZEN_DAY_END)
                                || (state.getPhase() == GameState.Phase.FAILED);

                if (!shouldRemainFrozen) {
                    freezer.applyFreeze(false);
                }
                freezer.titleAll("&bUnfreeze", "&7Players can move again.", 5, 40, 10);
                sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c("&aManual freeze disabled."));
                return true;
            }

            case "pause" -> {
                if (!has(sender, "zenbevan.nakedbound.pause")) return true;

                // Only RUNNING can pause. FAILED gets its own message pointing at endgame; the
                // other non-running phases are reported as already paused or frozen.
                if (state.getPhase() == GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.not-running")));
                    return true;
                }
                if (state.getPhase() == GameState.Phase.FAILED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§cMission has failed. Use /naked endgame.");
                    return true;
                }
                if (state.getPhase() != GameState.Phase.RUNNING) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eAlready paused/frozen.");
                    return true;
                }

                // The phase is set to PAUSED and saved before the poller stops and the freeze is
                // applied.
                state.setPhase(GameState.Phase.PAUSED);
                gameplayListener.stopFreezeWatcher();
                plugin.saveState();

                String title = plugin.getConfig().getString("messages.paused-title", "&bPaused");
                String subtitle = plugin.getConfig().getString("messages.paused-subtitle", "&fGame is temporarily paused");
                freezer.titleAll(title, subtitle, 10, 70, 20);

                dayPoller.stop();
                freezer.applyFreeze(true);

                sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.paused")));
                return true;
            }

            case "resume" -> {
                if (!has(sender, "zenbevan.nakedbound.resume")) return true;

                // Refuses STOPPED, FAILED and RUNNING, so only PAUSED and FROZEN_DAY_END reach the
                // steps below.
                if (state.getPhase() == GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.not-running")));
                    return true;
                }
                if (state.getPhase() == GameState.Phase.FAILED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§cMission failed. You cannot resume. Use /naked endgame.");
                    return true;
                }
                if (state.getPhase() == GameState.Phase.RUNNING) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eThe game is already running.");
                    return true;
                }

                // Players are stabilized and then unfrozen. Failures are swallowed, so resume
                // still continues.
                try {
                    freezer.stabilizePlayersForFreeze();
                    freezer.applyFreeze(false);
                } catch (Throwable ignored) {}

                // From FROZEN_DAY_END the day advances and daily stats reset, e.g. day 3 becomes
                // day 4 and the wildcard gets onDayStart(4). From PAUSED the same day continues
                // and the wildcard gets onResume instead.
                boolean fromDayEnd = (state.getPhase() == GameState.Phase.FROZEN_DAY_END);
                if (fromDayEnd) {
                    state.setDay(state.getDay() + 1);
                    state.clearDailyStats();

                    freezer.titleAll("&aGo!", "&fDay " + state.getDay() + " begins", 0, 30, 10);

                    if (state.isWildcardEnabled() && plugin.getWildcardController() != null) {
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            plugin.getWildcardController().onDayStart(state.getDay());
                        }, 40L);
                    }
                } else {
                    freezer.titleAll("&aGo!", "&fDay " + state.getDay() + " resumes", 0, 30, 10);

                    if (state.isWildcardEnabled() && plugin.getWildcardController() != null) {
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            plugin.getWildcardController().onResume(state.getDay());
                        }, 40L);
                    }
                }
                freezer.resumeCue();

                // The manual freeze flag is cleared and saved here, and state is saved again once
                // the phase is RUNNING.
                state.setManualFreeze(false);
                plugin.saveState();

                for (World w : Bukkit.getWorlds()) {
                    w.setGameRule(GameRule.NATURAL_REGENERATION, false);
                }

                state.setPhase(GameState.Phase.RUNNING);
                // Cleared for the day that is now running.
                state.setFrozeThisDay(false);

                if (state.isSurvivalEnabled() && plugin.getSurvivalModeController() != null) {
                    plugin.getSurvivalModeController().enable();
                }

                if (state.isDecayEnabled() && plugin.getDecayModeController() != null) {
                    plugin.getDecayModeController().enable();
                }

                // Restarted here because pause stops it, and the day poller is reset and restarted
                // in the same order start uses.
                gameplayListener.startFreezeWatcher();

                plugin.saveState();
                healthSync.syncAllNow();
                dayPoller.resetTimeTracking();
                dayPoller.start();

                sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.resumed")));
                return true;
            }

            case "bossbar" -> {
                if (!has(sender, "zenbevan.nakedbound.admin")) return true;

                // Without an option the usage is shown. The option is matched case-insensitively,
                // and anything other than on or off is rejected.
                if (args.length < 2) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§7Usage: §f/naked bossbar <on|off>");
                    return true;
                }

                String opt = args[1].toLowerCase(Locale.ROOT);
                if (opt.equals("on")) {
                    bossBar.setEnabled(true);
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.bossbar-on")));
                    return true;
                }
                if (opt.equals("off")) {
                    bossBar.setEnabled(false);
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.bossbar-off")));
                    return true;
                }
                sender.sendMessage(Text.prefix(plugin.getConfig()) + "§cInvalid option. Use on/off.");
                return true;
            }

            case "info" -> {
                // No permission check, so any sender can read this. Hearts are points divided by
                // two: 37 points shows as 18.5 and 40 as 20.
                if (state.getPhase() == GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eThere is no game in progress.");
                    return true;
                }

                double cur = state.getCurrentHealthPoints();
                double max = state.getMaxHealthPoints();

                sender.sendMessage("§b§lNaked & Bound");
                sender.sendMessage("§7Day: §f" + state.getDay());
                sender.sendMessage("§7Shared: §c❤ §f" + trim1(cur / 2.0) + "§7/§f" + trim1(max / 2.0)
                        + " §8(" + cur + "/" + max + " hp)");
                sender.sendMessage("§7State: §f" + state.getPhase().name());

                String task = state.getCurrentTask();
                sender.sendMessage("§7Task: §f" + ((task == null) ? "None set" : task));

                if (state.isWildcardEnabled() && plugin.getWildcardController() != null) {
                    sender.sendMessage("§7Wildcard: " + Text.c(plugin.getWildcardController().getInfoString(state.getDay())));
                }
                return true;
            }

            case "debug" -> {
                if (!has(sender, "zenbevan.nakedbound.admin")) return true;
                sender.sendMessage("§b§lNaked & Bound Debug");
                sender.sendMessage("§7Phase: §f" + state.getPhase().name());
                sender.sendMessage("§7Day: §f" + state.getDay());
                sender.sendMessage("§7Shared HP: §f" + state.getCurrentHealthPoints() + "§7/§f" + state.getMaxHealthPoints());
                sender.sendMessage("§7BossBar enabled: §f" + bossBar.isEnabled());
                // Reports whether the server's tick manager is frozen, which is separate from the
                // plugin's own phase.
                sender.sendMessage("§7Tick frozen (server): §f" + Bukkit.getServer().getServerTickManager().isFrozen());
                return true;
            }

            case "status" -> {
                if (!has(sender, "zenbevan.nakedbound.admin")) return true;

                sender.sendMessage("§b§lNaked & Bound §7(by ExampleCraft)");
                sender.sendMessage("§7Phase: §f" + state.getPhase().name());
                sender.sendMessage("§7Day: §f" + state.getDay());

                double cur = state.getCurrentHealthPoints();
                double max = state.getMaxHealthPoints();

                sender.sendMessage("§7Shared: §c❤ §f" + trim1(cur / 2.0) + "§7/§f" + trim1(max / 2.0)
                        + " §8(" + cur + "/" + max + " hp)");

                sender.sendMessage("§7BossBar: §f" + (bossBar.isEnabled() ? "enabled" : "disabled"));
                return true;
            }

            // Add and minus share one branch, and the sign comes from sub: "/naked minus 4" calls
            // addSharedHealth(-4.0), two hearts off. Zero, negatives, NaN and infinities are
            // rejected first, and this branch does no clamping itself.
            case "add", "minus" -> {
                if (!has(sender, "zenbevan.nakedbound.adjust")) return true;

                if (state.getPhase() == GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.not-running")));
                    return true;
                }

                if (args.length < 2) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§7Usage: §f/naked " + sub + " <healthPoints>");
                    return true;
                }

                Double val = parseDouble(args[1]);
                if (val == null || val.isNaN() || val.isInfinite() || val <= 0) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§cInvalid number.");
                    return true;
                }

                if (sub.equals("add")) {
                    healthSync.addSharedHealth(val);
                } else {
                    healthSync.addSharedHealth(-val);
                }
                // Baselines are reseeded after the change in shared HP.
                seedSurvivalBaselines();

                sender.sendMessage(Text.prefix(plugin.getConfig())
                        + "§aShared health is now §f" + state.getCurrentHealthPoints()
                        + "§a / §f" + state.getMaxHealthPoints());
                return true;
            }

            // Works from any phase but STOPPED, including FAILED and PAUSED. The freeze is lifted
            // first, inside a catch.
            case "endgame" -> {
                if (!has(sender, "zenbevan.nakedbound.endgame")) return true;

                if (state.getPhase() == GameState.Phase.STOPPED) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eThere is no game running.");
                    return true;
                }

                try { freezer.applyFreeze(false); } catch (Throwable ignored) {}

                // Captured before setDay(0) and setRunStartedAtMs(0) below, which the time line
                // depends on.
                int dayReached = state.getDay();
                String took = buildEndTimeLine();

                dayPoller.stop();

                plugin.reloadConfig();
                // Like completed, this uses 40 when the key is missing. The reset and save happen
                // before the broadcast.
                double max = plugin.getConfig().getDouble("max-health-points", 40.0);
                state.setMaxHealthPoints(max);
                state.setCurrentHealthPoints(max);
                state.setDay(0);
                state.setPhase(GameState.Phase.STOPPED);
                state.setManualFreeze(false);

                // Clean up wildcard effects
                if (plugin.getWildcardController() != null) {
                    plugin.getWildcardController().clearAllModifierEffects();
                }

                // Clear run timer
                state.setRunStartedAtMs(0L);

                plugin.saveState();
                healthSync.syncAllNow();

                state.clearActivePlayers();
                Bukkit.broadcastMessage(Text.prefix(plugin.getConfig())
                        + "§cThe game has ended."
                        + " §8• §7Time: §f" + took
                        + " §8• §7Day: §f" + dayReached);

                // The MVP summary gets a "Failed" header, but it reads the same ledgers and the
                // task still left in state.
                broadcastMvpSummary("§c§lMVP Summary (Failed)", dayReached, took);

                teleportPlayersToStart();

                // In this path the watcher stops only after the teleport, and the controllers are
                // cleaned up last.
                gameplayListener.stopFreezeWatcher();

                // Clean up survival mode effects
                if (plugin.getSurvivalModeController() != null) {
                    plugin.getSurvivalModeController().disable();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        plugin.getSurvivalModeController().resetPlayer(p);
                    }
                }

                // Clean up decay controller
                if (plugin.getDecayModeController() != null) {
                    plugin.getDecayModeController().disable();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        plugin.getDecayModeController().resetPlayer(p);
                    }
                }

                state.resetNoDamageStreak();
                state.clearDailyStats();
                return true;
            }

            // The new max always replaces the old one. Current HP is lowered only when it exceeds
            // the new max, so 30 of 40 stays 30 when max becomes 60, but becomes 20 when max
            // becomes 20.
            case "reload" -> {
                if (!has(sender, "zenbevan.nakedbound.reload")) return true;
                plugin.reloadConfig();
                double max = plugin.getConfig().getDouble("max-health-points", 40.0);
                state.setMaxHealthPoints(max);
                if (state.getCurrentHealthPoints() > max) state.setCurrentHealthPoints(max);
                plugin.saveState();
                healthSync.syncAllNow();
                seedSurvivalBaselines();
                sender.sendMessage(Text.prefix(plugin.getConfig()) + "§aReloaded config and re-applied shared health.");
                return true;
            }

            // Performs the same reload, cap and re-sync as reload, but under the admin permission.
            case "players" -> {
                // Admin-only command
                if (!has(sender, "zenbevan.nakedbound.admin")) return true;

                // Reload config + re-sync.
                plugin.reloadConfig();
                double max = plugin.getConfig().getDouble("max-health-points", 40.0);
                state.setMaxHealthPoints(max);
                if (state.getCurrentHealthPoints() > max) state.setCurrentHealthPoints(max);
                plugin.saveState();
                healthSync.syncAllNow();
                seedSurvivalBaselines();

                sender.sendMessage(Text.prefix(plugin.getConfig())
                        + "§aReloaded config and re-applied shared health.");

                return true;
            }

            case "stats" -> {
                // No permission check, and it works in any phase because it only reads snapshots.
                // Output appears unless all five snapshots are empty.
                Map<UUID, Double> dmgSnap = state.getDamageTakenSnapshot();
                Map<UUID, Double> healSnap = state.getHeartsRestoredSnapshot();
                Map<String, Double> bucketSnap = state.getDamageBucketsSnapshot();

                Map<UUID, Double> dailyDamage = state.getDailyDamageTakenSnapshot();
                Map<UUID, Double> dailyHealed = state.getDailyHeartsRestoredSnapshot();

                if (dmgSnap.isEmpty() && healSnap.isEmpty() && bucketSnap.isEmpty() && dailyDamage.isEmpty() && dailyHealed.isEmpty()) {
                    sender.sendMessage(Text.prefix(plugin.getConfig()) + "§eNo stats recorded yet.");
                    return true;
                }

                // Players come from the all-time and daily damage and healing maps. Cause buckets
                // carry no player ids.
                Set<UUID> allPlayers = new HashSet<>();
                allPlayers.addAll(dmgSnap.keySet());
                allPlayers.addAll(healSnap.keySet());
                allPlayers.addAll(dailyDamage.keySet());
                allPlayers.addAll(dailyHealed.keySet());

                // Individual player stats
                if (args.length >= 2) {
                    String targetName = args[1];
                    OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

                    if (target == null || target.getUniqueId() == null) {
                        sender.sendMessage(Text.prefix(plugin.getConfig()) + "§cPlayer not found.");
                        return true;
                    }

                    UUID id = target.getUniqueId();
                    double dmgPoints = dmgSnap.getOrDefault(id, 0.0);
                    double healPoints = healSnap.getOrDefault(id, 0.0);
                    double dailyDmgPoints = dailyDamage.getOrDefault(id, 0.0);
                    double dailyHealPoints = dailyHealed.getOrDefault(id, 0.0);

                    double dmgHearts = dmgPoints / 2.0;
                    double healHearts = healPoints / 2.0;
                    double dailyDmgHearts = dailyDmgPoints / 2.0;
                    double dailyHealHearts = dailyHealPoints / 2.0;
                    // The "today" part appears only when either daily value is positive.
                    boolean hasDaily = (dailyDmgPoints > 0 || dailyHealPoints > 0);

                    sender.sendMessage("§b§lNaked & Bound §7Stats");
                    sender.sendMessage("§7No-damage streak: §a" + state.getNoDamageStreakDays() + " §7day(s)");
                    sender.sendMessage("§7Player: §f" + (target.getName() != null ? target.getName() : targetName));
                    sender.sendMessage("§7Hearts: §c-" + trim1(dmgHearts) + " ❤ §8/ §a+" + trim1(healHearts) + " ❤ §8" +
                            (hasDaily ? "§7 (today: §c-" + trim1(dailyDmgHearts) + " ❤§7/ §a+" + trim1(dailyHealHearts) + " ❤§7)" : ""));

                    if (!bucketSnap.isEmpty()) {
                        sender.sendMessage("§8(Use §f/naked stats§8 to see damage causes breakdown.)");
                    }
                    return true;
                }

                // Leaderboard
                List<Map.Entry<UUID, Double>> list = new ArrayList<>();
                for (UUID id : allPlayers) {
                    double dmgPoints = dmgSnap.getOrDefault(id, 0.0);
                    double healPoints = healSnap.getOrDefault(id, 0.0);
                    double dailyDmgPoints = dailyDamage.getOrDefault(id, 0.0);
                    double dailyHealPoints = dailyHealed.getOrDefault(id, 0.0);

                    // Show if they have any stats (all-time or daily)
                    if (dmgPoints <= 0 && healPoints <= 0 && dailyDmgPoints <= 0 && dailyHealPoints <= 0) continue;
                    list.add(Map.entry(id, dmgPoints));
                }

                // Sorted by damage, highest first: values 6, 0 and 14 come out as 14, 6, 0.
                list.sort((a, b) -> Double.compare(
                        (b.getValue() == null ? 0.0 : b.getValue()),
                        (a.getValue() == null ? 0.0 : a.getValue())
                ));

                // At most ten rows. The header shows the real count when fewer players have stats.
                int limit = Math.min(10, list.size());
                sender.sendMessage("§b§lGame Stats: §8(Top " + limit + ")");

                for (int i = 0; i < limit; i++) {
                    Map.Entry<UUID, Double> e = list.get(i);
                    UUID id = e.getKey();
                    double dmgPoints = (e.getValue() == null ? 0.0 : e.getValue());
                    double healPoints = healSnap.getOrDefault(id, 0.0);
                    double dailyDmgPoints = dailyDamage.getOrDefault(id, 0.0);
                    double dailyHealPoints = dailyHealed.getOrDefault(id, 0.0);

                    double dmgHearts = dmgPoints / 2.0;
                    double healHearts = healPoints / 2.0;
                    double dailyDmgHearts = dailyDmgPoints / 2.0;
                    double dailyHealHearts = dailyHealPoints / 2.0;
                    boolean hasDaily = (dailyDmgPoints > 0 || dailyHealPoints > 0);

                    OfflinePlayer off = Bukkit.getOfflinePlayer(id);
                    // When no name is known, the first eight characters of the UUID stand in.
                    String name = (off != null && off.getName() != null) ? off.getName() : id.toString().substring(0, 8);

                    sender.sendMessage("§7" + (i + 1) + ") §f" + name +
                            " §c-" + trim1(dmgHearts) + " ❤ §8/ §a+" + trim1(healHearts) + " ❤ §8" +
                            (hasDaily ? "§7 (today: §c-" + trim1(dailyDmgHearts) + " ❤§7/ §a+" + trim1(dailyHealHearts) + " ❤§7)" : ""));
                }

                sender.sendMessage("§b§rNo damage streak: §a" + state.getNoDamageStreakDays() + " §7day(s)\n");

                // Cause of damage breakdown (totals for run)
                if (!bucketSnap.isEmpty()) {
                    // Null keys and non-positive totals are dropped before sorting by total,
                    // highest first. A key such as "ENTITY_ATTACK" shows as "ENTITY ATTACK":
                    // underscores become spaces and only the first character is upper-cased.
                    List<Map.Entry<String, Double>> buckets = new ArrayList<>(bucketSnap.entrySet());
                    buckets.removeIf(e -> e.getKey() == null || (e.getValue() == null ? 0.0 : e.getValue()) <= 0);

                    buckets.sort((a, b) -> Double.compare((b.getValue() == null ? 0.0 : b.getValue()),
                            (a.getValue() == null ? 0.0 : a.getValue())));

                    if (!buckets.isEmpty()) {
                        int show = Math.min(10, buckets.size());
                        sender.sendMessage("§b§lCauses of Damage §8(Top " + show + ")");
                        for (int i = 0; i < show; i++) {
                            Map.Entry<String, Double> be = buckets.get(i);
                            String key = be.getKey();
                            double points = (be.getValue() == null ? 0.0 : be.getValue());
                            double hearts = points / 2.0;
                            String pretty = key.replace('_', ' ');
                            if (!pretty.isEmpty()) pretty = pretty.substring(0, 1).toUpperCase(Locale.ROOT) + pretty.substring(1);
                            sender.sendMessage("§7- §f" + pretty + "§7: §c-" + trim1(hearts) + " ❤");
                        }
                    }
                }

                return true;
            }

            // Covers unknown words, and also a console sender with no arguments, whose sub is the
            // empty string.
            default -> {
                sender.sendMessage(Text.prefix(plugin.getConfig()) + "§7Unknown subcommand. Use: §f/naked info");
                return true;
            }
        }
    }

    /**
     * Counts each completed day as 1200 seconds (24000 ticks at 20 per second) and adds the
     * primary world's time of day. On day 3 with world time 6000 this gives 2400 + 300 = 2700
     * seconds, formatted "45m 0s".
     */
    private String calculateGameplayTime() {
        int day = state.getDay();

        if (day <= 0) {
            return "0s";
        }

        int completedDays = Math.max(0, day - 1);
        long secondsFromDays = completedDays * 20L * 60L;

        World w = plugin.primaryWorld();
        long dayTicks = (w != null) ? w.getTime() : 0L;
        // Clamped to one day's 0 to 23999 ticks, so a missing world contributes 0.
        dayTicks = Math.max(0L, Math.min(23999L, dayTicks));
        long secondsToday = dayTicks / 20L;

        long totalSeconds = secondsFromDays + secondsToday;
        return formatDuration(totalSeconds * 1000L);
    }

    /**
     * Returns the gameplay time alone unless end-summary.show-real-time is true. In that case
     * wall-clock time since the run started is appended, or "N/A" when no start was recorded.
     */
    private String buildEndTimeLine() {
        String gameplay = calculateGameplayTime();

        boolean showReal = plugin.getConfig().getBoolean("end-summary.show-real-time", false);
        if (!showReal) return gameplay;

        long startMs = state.getRunStartedAtMs();
        // Elapsed time is floored at 0, so a clock moving backwards shows "0s" rather than a
        // negative value.
        long elapsed = (startMs > 0) ? Math.max(0L, System.currentTimeMillis() - startMs) : 0L;
        String real = (startMs > 0) ? formatDuration(elapsed) : "N/A";

        return gameplay + " §8(§7real: §f" + real + "§8)";
    }

    /**
     * Admin passes every check. Otherwise the named permission is required, and a failure sends
     * the configured no-permission message before returning false.
     */
    private boolean has(CommandSender sender, String perm) {
        if (sender.hasPermission("zenbevan.nakedbound.admin")) return true;
        if (!sender.hasPermission(perm)) {
            sender.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.no-permission")));
            return false;
        }
        return true;
    }

    /**
     * Seeds baselines only for survival players, as start does after HP changes.
     */
    private void seedSurvivalBaselines() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() == GameMode.SURVIVAL) gameplayListener.seedHealthBaseline(p);
        }
    }

    /**
     * Returns null for text Double.parseDouble rejects. It accepts forms such as "1e1" (10.0) and
     * "NaN", which the add and minus branch filters afterwards.
     */
    private static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            if (sender.hasPermission("zenbevan.nakedbound.start")) suggestions.add("start");
            if (sender.hasPermission("zenbevan.nakedbound.pause")) suggestions.add("pause");
            if (sender.hasPermission("zenbevan.nakedbound.resume")) {
                suggestions.add("resume");
                suggestions.add("freeze");
                suggestions.add("unfreeze");
            }
            if (sender.hasPermission("zenbevan.nakedbound.adjust")) {
                suggestions.add("add");
                suggestions.add("minus");
            }
            if (sender.hasPermission("zenbevan.nakedbound.endgame")) suggestions.add("endgame");
            if (sender.hasPermission("zenbevan.nakedbound.reload")) suggestions.add("reload");

            if (sender.hasPermission("zenbevan.nakedbound.admin")) {
                suggestions.addAll(Arrays.asList("status", "info", "debug", "bossbar", "stats", "completed"));
            }
            return filter(suggestions, args[0]);
        }

        if (args.length == 2
                && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("minus"))
                && sender.hasPermission("zenbevan.nakedbound.adjust")) {
            // Fixed amounts that are not filtered by what was already typed.
            return List.of("1", "2", "3", "4", "10");
        }

        if (args.length == 2
                && args[0].equalsIgnoreCase("bossbar")
                && sender.hasPermission("zenbevan.nakedbound.admin")) {
            return filter(Arrays.asList("on", "off"), args[1]);
        }
        return List.of();
    }

    /**
     * Lower-cases only the typed prefix; every option passed here is a lower-case literal, so "ST"
     * matches start, status and stats.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.startsWith(p)) out.add(o);
        }
        return out;
    }

    /**
     * Values within 0.0001 of a whole number print without a decimal, e.g. 4.00001 prints as "4".
     * Others get one decimal in US format, e.g. 7.5 prints as "7.5".
     */
    private static String trim1(double d) {
        if (Math.abs(d - Math.round(d)) < 0.0001) return Integer.toString((int) Math.round(d));
        return String.format(Locale.US, "%.1f", d);
    }

    /**
     * Sets food to 20 and saturation, exhaustion and fire ticks to 0, then removes each active
     * potion effect by type.
     */
    private void resetFood(Player p) {
        p.setFoodLevel(20);
        p.setSaturation(0f);
        p.setExhaustion(0f);
        p.setFireTicks(0);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }
    }

    /**
     * Returns null when tasks are disabled or the list is missing, empty or all blank. Otherwise
     * each entry is trimmed and one is picked uniformly at random.
     */
    private String pickRandomTask() {
        if (!plugin.getTasksConfig().getBoolean("enabled", true)) return null;
        java.util.List<String> list = plugin.getTasksConfig().getStringList("list");
        if (list == null || list.isEmpty()) return null;

        java.util.List<String> cleaned = new java.util.ArrayList<>();
        for (String s : list) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty()) continue;
            cleaned.add(t);
        }
        if (cleaned.isEmpty()) return null;

        return cleaned.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(cleaned.size()));
    }

    private void playCelebration(int seconds) {
        // Seconds are floored at 1 and converted to ticks: 10 seconds gives 200 ticks before the
        // timer is cancelled.
        int ticksTotal = Math.max(1, seconds) * 20;

        org.bukkit.Particle sparkle = resolveParticle("FIREWORK", "FIREWORKS_SPARK");
        org.bukkit.Particle flash = resolveParticle("FLASH");

        // A one-element array lets the lambda update the counter, since captured locals must be
        // effectively final.
        final int[] elapsedTicks = new int[]{0};

        org.bukkit.scheduler.BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            elapsedTicks[0] += 20;

            boolean small = true;
            // The counter rises by 20 each run, so medium effects fire every 40 ticks and big ones
            // every 60. At 120 both fire, and small sparkles fire every run.
            boolean medium = (elapsedTicks[0] % 40 == 0);
            boolean big = (elapsedTicks[0] % 60 == 0);

            for (Player p : Bukkit.getOnlinePlayers()) {
                Location loc = p.getLocation();
                World w = loc.getWorld();
                if (w == null) continue;

                if (small) {
                    spawnParticleSafe(w, sparkle, loc.clone().add(0, 1.2, 0), 10, 0.55, 0.25, 0.55, 0.02);
                }

                if (medium) {
                    spawnParticleSafe(w, sparkle, loc.clone().add(0, 1.6, 0), 18, 0.75, 0.45, 0.75, 0.02);
                    p.playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 0.35f, 1.1f);
                }

                if (big) {
                    launchVisualFirework(loc);
                    p.playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.45f, 1.05f);
                    p.playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.50f, 1.00f);

                    if (flash != null) {
                        spawnParticleSafe(w, flash, loc.clone().add(0, 1.8, 0), 1, 0.0, 0.0, 0.0, 0.0);
                    }

                    spawnParticleSafe(w, sparkle, loc.clone().add(0, 1.8, 0), 28, 0.90, 0.35, 0.90, 0.03);
                }
            }
        }, 0L, 20L);

        // Cancelling from a separate delayed task ends the timer after ticksTotal.
        Bukkit.getScheduler().runTaskLater(plugin, task::cancel, ticksTotal);
    }

    private void launchVisualFirework(Location base) {
        World w = base.getWorld();
        if (w == null) return;

        Location spawnAt = base.clone().add(0, 2.0, 0);

        // The spawn consumer sets a large flickering, trailing burst before the entity enters the
        // world, so the firework never appears without its effect.
        org.bukkit.entity.Firework fw = w.spawn(spawnAt, org.bukkit.entity.Firework.class, f -> {
            org.bukkit.inventory.meta.FireworkMeta meta = f.getFireworkMeta();

            meta.addEffect(org.bukkit.FireworkEffect.builder()
                    .with(org.bukkit.FireworkEffect.Type.BALL_LARGE)
                    .withFlicker()
                    .withTrail()
                    .build());

            meta.setPower(1);
            f.setFireworkMeta(meta);
        });

        // Detonated after 18 ticks if it still exists, so the burst happens near the players; a
        // failure is swallowed.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                if (!fw.isDead()) fw.detonate();
            } catch (Throwable ignored) {}
        }, 18L);
    }

    private void spawnParticleSafe(World w, org.bukkit.Particle particle, Location loc,
                                   int count, double ox, double oy, double oz, double extra) {
        // A null particle, which resolveParticle returns when no name matches, skips the spawn.
        // Spawn errors are swallowed.
        if (particle == null) return;

        try {
            w.spawnParticle(particle, loc, count, ox, oy, oz, extra);
        } catch (Throwable ignored) {}
    }

    /**
     * Tries each enum constant name in order and returns the first that exists, or null when none
     * do. This is why the sparkle call passes two candidate names.
     */
    private org.bukkit.Particle resolveParticle(String... names) {
        for (String n : names) {
            try {
                return org.bukkit.Particle.valueOf(n);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Zero or negative input gives "0s". Larger units are shown only when nonzero: 3725000 ms
     * becomes "1h 2m 5s", and 65000 ms becomes "1m 5s".
     */
    private static String formatDuration(long ms) {
        if (ms <= 0) return "0s";
        long totalSeconds = ms / 1000L;
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long s = totalSeconds % 60L;
        if (h > 0) return h + "h " + m + "m " + s + "s";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    /**
     * Prints nothing when no player has damage or healing entries and there are no cause buckets.
     * Otherwise the header, day, streak, task and time come first, then the winners and the top
     * cause.
     */
    private void broadcastMvpSummary(String headerTitle, int dayReached, String took) {
        Map<UUID, Double> dmg = state.getDamageTakenSnapshot();
        Map<UUID, Double> healed = state.getHeartsRestoredSnapshot();
        Map<String, Double> buckets = state.getDamageBucketsSnapshot();

        Set<UUID> all = new HashSet<>();
        all.addAll(dmg.keySet());
        all.addAll(healed.keySet());

        if (all.isEmpty() && (buckets == null || buckets.isEmpty())) return;

        Bukkit.broadcastMessage("\n§b§l" + headerTitle);
        Bukkit.broadcastMessage("§7Day reached: §f" + dayReached + " §8• §7No-damage streak: §a" + state.getNoDamageStreakDays() + " §7day(s)");

        String task = state.getCurrentTask();
        if (task != null && !task.trim().isEmpty()) {
            Bukkit.broadcastMessage("§7Task: §f" + task.trim());
        }

        // Time is captured before the run state is reset
        Bukkit.broadcastMessage("§7Time: §f" + took);

        // Winners by hearts (points / 2)
        if (!all.isEmpty()) {
            // Least damage is shown even when it is 0, while the other three lines appear only for
            // positive values.
            StatWinners leastDmg = bestBy(all, id -> dmg.getOrDefault(id, 0.0), true);
            if (leastDmg != null) {
                Bukkit.broadcastMessage("§a✔ §7Least damage: §f" + leastDmg.names + " §8(§c-" + trim1(leastDmg.value / 2.0) + " ❤§8)");
            }

            StatWinners mostDmg = bestBy(all, id -> dmg.getOrDefault(id, 0.0), false);
            if (mostDmg != null && mostDmg.value > 0) {
                Bukkit.broadcastMessage("§c✖ §7Most damage: §f" + mostDmg.names + " §8(§c-" + trim1(mostDmg.value / 2.0) + " ❤§8)");
            }

            StatWinners mostHeal = bestBy(all, id -> healed.getOrDefault(id, 0.0), false);
            if (mostHeal != null && mostHeal.value > 0) {
                Bukkit.broadcastMessage("§d❤ §7Most hearts restored: §f" + mostHeal.names + " §8(§a+" + trim1(mostHeal.value / 2.0) + " ❤§8)");
            }

            // Net hurt is damage minus healing: 12 points taken and 4 restored gives 8 points,
            // shown as "4" hearts.
            StatWinners mostNet = bestBy(all, id -> dmg.getOrDefault(id, 0.0) - healed.getOrDefault(id, 0.0), false);
            if (mostNet != null && mostNet.value > 0) {
                Bukkit.broadcastMessage("§6⚔ §7Most net hurt: §f" + mostNet.names + " §8(§e" + trim1(mostNet.value / 2.0) + " ❤ net§8)");
            }
        }

        if (buckets != null && !buckets.isEmpty()) {
            String topKey = null;
            double topVal = 0.0;

            // A strict greater-than means the first maximal bucket met during iteration wins a
            // tie, and entries of 0 or less never count.
            for (Map.Entry<String, Double> e : buckets.entrySet()) {
                if (e.getKey() == null) continue;
                double v = (e.getValue() == null ? 0.0 : e.getValue());
                if (v > topVal) {
                    topVal = v;
                    topKey = e.getKey();
                }
            }

            if (topKey != null && topVal > 0) {
                String pretty = prettyBucket(topKey);
                Bukkit.broadcastMessage("§b☠ §7Top damage cause: §f" + pretty + " §8(§c-" + trim1(topVal / 2.0) + " ❤§8)");
            }
        }

        Bukkit.broadcastMessage("§8------------------------------");
    }

    /**
     * Underscores become spaces and the result is trimmed; an empty or blank key shows as
     * "Unknown". Only the first character is upper-cased.
     */
    private static String prettyBucket(String key) {
        String pretty = key.replace('_', ' ').trim();
        if (pretty.isEmpty()) return "Unknown";
        return pretty.substring(0, 1).toUpperCase(Locale.ROOT) + pretty.substring(1);
    }

    /**
     * Names holds up to three colour-coded display names, plus a "+N" count, and value holds the
     * winning figure in health points.
     */
    private record StatWinners(String names, double value) {}

    /**
     * Picks the smallest or largest value from valueFn and collects every id within 1e-9 of it as
     * a tie. Because ids come from a HashSet, the order of tied names is not fixed.
     */
    private StatWinners bestBy(Set<UUID> ids, java.util.function.ToDoubleFunction<UUID> valueFn, boolean smallest) {
        if (ids == null || ids.isEmpty()) return null;

        double best = smallest ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        List<UUID> winners = new ArrayList<>();

        for (UUID id : ids) {
            double v = valueFn.applyAsDouble(id);

            if (smallest) {
                // A value must beat the current best by more than 1e-9 to replace the winners;
                // anything within 1e-9 of it joins them.
                if (v < best - 1e-9) {
                    best = v;
                    winners.clear();
                    winners.add(id);
                } else if (Math.abs(v - best) < 1e-9) {
                    winners.add(id);
                }
            } else {
                if (v > best + 1e-9) {
                    best = v;
                    winners.clear();
                    winners.add(id);
                } else if (Math.abs(v - best) < 1e-9) {
                    winners.add(id);
                }
            }
        }

        // The sentinel survives only if no finite value was seen, e.g. every value was NaN, and
        // then there is no winner.
        if (smallest && best == Double.POSITIVE_INFINITY) return null;
        if (!smallest && best == Double.NEGATIVE_INFINITY) return null;

        List<String> names = new ArrayList<>();
        // At most three names are listed. Five tied players show as "A, B, C +2".
        int cap = Math.min(3, winners.size());
        for (int i = 0; i < cap; i++) {
            UUID id = winners.get(i);
            OfflinePlayer off = Bukkit.getOfflinePlayer(id);
            names.add((off != null && off.getName() != null) ? off.getName() : id.toString().substring(0, 8));
        }

        String out = String.join("§7, §f", names);
        if (winners.size() > 3) out = out + "§7 +" + (winners.size() - 3);

        return new StatWinners("§f" + out, best);
    }

    private void sendStartSummary(CommandSender sender, int participants, double maxHp, String task) {
        // Does nothing when start-summary.enabled is false. The participants argument is accepted
        // but not used in the text.
        if (!plugin.getConfig().getBoolean("start-summary.enabled", true)) return;

        boolean broadcast = plugin.getConfig().getBoolean("start-summary.broadcast", true);
        List<String> lines = new ArrayList<>();

        // Header
        lines.add("");
        lines.add("§8§m                                                  ");
        lines.add("");
        lines.add("§b§l    ✦  NAKED & BOUND  ✦");
        lines.add("§7    Day " + state.getDay() + " begins");
        lines.add("");

        // Task section
        if (task != null && !task.trim().isEmpty()) {
            lines.add("§e    ★ §fTask: §e" + task.trim());
            lines.add("");
        }

        // Features section
        if (state.isDistanceEnabled() || state.isWildcardEnabled() || state.isSurvivalEnabled() || state.isDecayEnabled()) {
            lines.add("§7    Features:");
            if (state.isDistanceEnabled()) {
                int radius = plugin.getConfig().getInt("distance-mode.radius-blocks", 50);
                lines.add(featureLineCompact("Distance", true, "Stay within " + radius + " blocks"));
            }
            if (state.isWildcardEnabled()) {
                lines.add(featureLineCompact("Wildcard", true, "Daily random modifiers"));
            }
            if (state.isSurvivalEnabled()) {
                lines.add(featureLineCompact("Stamina", true, "Weight & endurance system"));
            }
            if (state.isDecayEnabled()) {
                lines.add(featureLineCompact("Decay", true, "Equipment degrades over time"));
            }
            lines.add("");
        }

        lines.add("§7    Rules:");
        // Each rule is read from config with false as its default, so missing keys show as not
        // allowed.
        lines.add(ruleLineCompact("Craft armor", plugin.getConfig().getBoolean("allow-crafted-armor", false)));
        lines.add(ruleLineCompact("Craft golden apples", plugin.getConfig().getBoolean("allow-craft-golden-apples", false)));
        lines.add(ruleLineCompact("Enchanting tables", plugin.getConfig().getBoolean("allow-enchanting-table", false)));
        lines.add("");
        lines.add("§8§m                                                  ");

        // Either every line is broadcast or only the sender sees them, depending on
        // start-summary.broadcast.
        if (broadcast) {
            for (String s : lines) {
                Bukkit.broadcastMessage(s);
            }
        } else {
            for (String s : lines) {
                sender.sendMessage(s);
            }
        }
    }

    /**
     * Every call here passes true, so the status mark is always the green tick.
     */
    private String featureLineCompact(String name, boolean enabled, String description) {
        String status = enabled ? "§a✔" : "§c✘";

        return "      " + status + " §f" + name + " §8- §7" + description;
    }

    private String ruleLineCompact(String label, boolean enabled) {
        if (enabled) {
            return "§7      §a✓ §f" + label;
        } else {
            return "§7      §c✗ §8" + label;
        }
    }

    private String ruleLine(String label, boolean enabled) {
        return ruleLineCompact(label, enabled);
    }

    private void giveStartingItems() {
        // Does nothing unless enabled. Amounts of 0 or less give nothing, and larger ones are
        // capped at 64, so 100 becomes 64.
        if (!plugin.getConfig().getBoolean("starting-items.golden-apple.enabled", false)) return;

        int amount = plugin.getConfig().getInt("starting-items.golden-apple.amount", 1);
        if (amount <= 0) return;
        amount = Math.min(amount, 64);

        ItemStack apple = new ItemStack(Material.GOLDEN_APPLE, amount);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;

            // Each player gets a clone of the stack. Whatever does not fit in the inventory is
            // dropped at the player's feet.
            HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(apple.clone());
            if (!leftover.isEmpty()) {
                leftover.values().forEach(item -> p.getWorld().dropItemNaturally(p.getLocation(), item));
            }
        }
    }

    private void scatterPlayersNearStarter(Player starter) {
        // Reads its range from config. A minimum below 1 becomes 1, and a maximum below the
        // minimum becomes minimum plus 5, so min 8 and max 3 give 8 to 13 blocks.
        if (!plugin.getConfig().getBoolean("scatter-on-start.enabled", false)) return;

        int minDist = plugin.getConfig().getInt("scatter-on-start.min-distance", 5);
        int maxDist = plugin.getConfig().getInt("scatter-on-start.max-distance", 10);

        // Ensure valid ranges
        if (minDist < 1) minDist = 1;
        if (maxDist < minDist) maxDist = minDist + 5;

        Location center = starter.getLocation();
        World world = center.getWorld();
        if (world == null) return;

        // Get all survival players (including starter)
        List<Player> toTeleport = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;
            toTeleport.add(p);
        }

        // Guard: No one to teleport
        if (toTeleport.isEmpty()) return;

        // Scatter each player
        java.util.Random rand = new java.util.Random();

        for (Player p : toTeleport) {
            // Try to find safe location (max 20 attempts)
            Location safeLoc = findSafeScatterLocation(center, minDist, maxDist, rand, 20);

            if (safeLoc != null) {
                safeLoc.setYaw(getYawToward(safeLoc, center));
                safeLoc.setPitch(0);
                p.teleport(safeLoc);
            }
        }
    }

    /**
     * Scans downward from the highest block at this column for solid ground that is not in the
     * dangerous list, with two air-like blocks above it and only air-like blocks from there to the
     * build height. It returns the centre of the block above that ground, or null.
     */
    private Location findSafeYAt(Location loc) {
        World world = loc.getWorld();
        if (world == null) return null;

        int x = loc.getBlockX();
        int z = loc.getBlockZ();

        // Start from highest block at this X/Z
        int surfaceY = world.getHighestBlockYAt(x, z);

        // Search downward for safe spot (max 5 blocks down from surface)
        int minY = Math.max(world.getMinHeight() + 3, surfaceY - 5);

        for (int y = surfaceY; y >= minY; y--) {
            Location ground = new Location(world, x, y, z);
            Location feet = new Location(world, x, y + 1, z);
            Location head = new Location(world, x, y + 2, z);

            Material groundMat = ground.getBlock().getType();
            Material feetMat = feet.getBlock().getType();
            Material headMat = head.getBlock().getType();

            // Safe conditions:
            // 1. Ground is solid (not air, not dangerous blocks)
            // 2. Feet position is air or cave air
            // 3. Head position is air or cave air
            // 4. Ground is not lava/fire/cactus/etc.
            if (groundMat.isSolid()
                && !isDangerousBlock(groundMat)
                && isAirLike(feetMat)
                && isAirLike(headMat)) {

                // Additional check: only air from above the head up to the build limit
                boolean hasAirAbove = true;
                // This column scan rules out spots under any roof or overhang. For a valid
                // candidate it reads every block up to the build height.
                for (int checkY = y + 3; checkY < world.getMaxHeight(); checkY++) {
                    Material checkMat = world.getBlockAt(x, checkY, z).getType();
                    if (!isAirLike(checkMat)) {
                        hasAirAbove = false;
                        break;
                    }
                }

                if (hasAirAbove) {
                    // Adding 0.5 to x and z centres the player on the block; y + 1 stands them on
                    // the ground block.
                    return new Location(world, x + 0.5, y + 1, z + 0.5);
                }
            }
        }

        return null; // No safe location found at this X/Z
    }

    /**
     * Tries up to maxAttempts random points in a ring around center, then the center column, then
     * center itself. A null world returns a clone of center.
     */
    private Location findSafeScatterLocation(Location center, int minDist, int maxDist, java.util.Random rand, int maxAttempts) {
        World world = center.getWorld();
        if (world == null) return center.clone();

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // Random angle and distance
            double angle = rand.nextDouble() * 2 * Math.PI;
            // Distance is uniform between minDist and maxDist, and the angle is uniform over a
            // full turn. With 5 and 10, angle 0 and a draw of 0.5, the point is 7.5 blocks along
            // +X.
            double distance = minDist + (rand.nextDouble() * (maxDist - minDist));

            // Calculate new X/Z
            double x = center.getX() + (Math.cos(angle) * distance);
            double z = center.getZ() + (Math.sin(angle) * distance);

            // Create location at center's Y initially
            Location checkLoc = new Location(world, x, center.getY(), z);

            // Find safe Y level
            Location safe = findSafeYAt(checkLoc);
            if (safe != null) {
                return safe;
            }
        }

        // Fallback: Try at the center location
        Location centerSafe = findSafeYAt(center);
        if (centerSafe != null) {
            return centerSafe;
        }

        // Ultimate fallback: return the center location
        return center.clone();
    }

    /**
     * Besides the listed blocks, any material whose name contains "LEAVES" counts, so all leaf
     * types are excluded as ground.
     */
    private boolean isDangerousBlock(Material mat) {
        return mat == Material.LAVA ||
               mat == Material.FIRE ||
               mat == Material.SOUL_FIRE ||
               mat == Material.MAGMA_BLOCK ||
               mat == Material.CACTUS ||
               mat == Material.SWEET_BERRY_BUSH ||
               mat == Material.WITHER_ROSE ||
               mat.name().contains("LEAVES");
    }

    /**
     * Teleports survival players near the stored start using radius 0 to 4 and 15 attempts.
     * Failures are logged per player so the rest still move, and the stored location is cleared
     * and state saved afterwards.
     */
    private void teleportPlayersToStart() {
        // Guard: No start location stored
        if (!state.hasStartLocation()) return;

        Location startLoc = state.getStartLocation();
        if (startLoc == null) return;

        // Teleport all survival players
        java.util.Random rand = new java.util.Random();
        int scatterRadius = 4; // Random scatter within 4 blocks

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;

            try {
                // Random safe spot within the scatter radius
                Location scatterLoc = findSafeScatterLocation(startLoc, 0, scatterRadius, rand, 15);

                if (scatterLoc != null) {
                    scatterLoc.setYaw(getYawToward(scatterLoc, startLoc));
                    scatterLoc.setPitch(0);
                    p.teleport(scatterLoc);
                } else {
                    // Fallback: teleport to exact location
                    p.teleport(startLoc);
                }
            } catch (Throwable ex) {
                plugin.getLogger().warning("Failed to teleport " + p.getName() + " to start location: " + ex.getMessage());
            }
        }

        // Clear stored location (consumed)
        state.clearStartLocation();
        plugin.saveState();
    }

    private boolean isAirLike(Material mat) {
        // Matches the three air materials; fluids and plants count as blocking.
        return mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR;
    }

    /**
     * Returns the yaw that faces from one point toward the other in the horizontal plane. A target
     * 10 blocks along +X gives atan2(-10, 0) = -90 degrees, and one along +Z gives 0.
     */
    private float getYawToward(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
