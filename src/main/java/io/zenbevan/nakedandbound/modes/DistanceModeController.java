package io.zenbevan.nakedandbound.modes;

import io.zenbevan.nakedandbound.FreezeController;
import io.zenbevan.nakedandbound.GameState;
import io.zenbevan.nakedandbound.GameplayListener;
import io.zenbevan.nakedandbound.NakedAndBoundPlugin;
import io.zenbevan.nakedandbound.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Optional "Distance" mini-challenge.
 *
 * <p>Design goals
 * <ul>
 *   <li>Survival players must stay within {@code radius-blocks} of each other.</li>
 *   <li>After a grace period (pairs outside range),
 *       the shared health pool takes damage at a fixed interval until everyone regroups.
 *       The damage is attributed to the offending players.</li>
 *   <li>Actionbar messages show personalized names: "Too far from <names> • Xs"</li>
 *   <li>A small Bukkit {@link BossBar} shows status and countdown.</li>
 *   <li>The game is paused when a player leaves while Distance mode is running.</li>
 * </ul>
 *
 * <p>The rest of the plugin can call {@link #start()} and {@link #stop()} as needed.
 */
public final class DistanceModeController implements Listener {
    private final NakedAndBoundPlugin plugin;
    private final GameState state;
    private final FreezeController freezer;
    private final GameplayListener gameplayListener;

    private BukkitTask task;

    // Countdown state (grace period)
    private boolean countdownActive = false;
    private int secondsRemaining = 0;

    // Damage phase state (after grace period expires)
    private boolean damagePhaseActive = false;
    private long lastDamageTickMs = 0L;

    // Bossbar (single, global)
    private BossBar bar;

    private List<Violation> lastViolations = List.of();

    // Spooky FX throttles
    private long lastSoundAtMs = 0L;
    private long lastDarknessAtMs = 0L;

    public DistanceModeController(NakedAndBoundPlugin plugin, GameState state, FreezeController freezer, GameplayListener gameplayListener) {
        this.plugin = plugin;
        this.state = state;
        this.freezer = freezer;
        this.gameplayListener = gameplayListener;
    }

    /** Starts the repeating distance check (idempotent). */
    public void start() {
        if (task != null) return;

        // Runs at least every tick, 20 ticks (one second) by default. The grace countdown loses
        // one per check, so it counts real seconds only at 20 ticks.
        long interval = Math.max(1, plugin.getConfig().getLong("distance-mode.check-interval-ticks", 20L));

        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Only meaningful while RUNNING
            if (state.getPhase() != GameState.Phase.RUNNING) {
                // Called on every check while not RUNNING, so a pause or end clears the bar and
                // the countdown at once.
                resetCountdown(true);
                return;
            }
            if (!state.isDistanceEnabled()) {
                resetCountdown(true);
                return;
            }

            tickDistanceMode();
        }, interval, interval);
    }

    /** Stops any active distance check/countdown (idempotent). */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        resetCountdown(true);
    }

    /** Called every check interval while phase == RUNNING and distance mode is enabled. */
    private void tickDistanceMode() {
        // Read on every check, so config changes apply without a restart. Radius is at least 1 and
        // grace at least 0.
        int radius = Math.max(1, plugin.getConfig().getInt("distance-mode.radius-blocks", 75));
        int grace = Math.max(0, plugin.getConfig().getInt("distance-mode.grace-seconds", 20));

        // Only SURVIVAL players count; players in other game modes never cause or see a violation.
        List<Player> players = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getGameMode() == GameMode.SURVIVAL)
                .collect(Collectors.toList());

        // If only 1 player (or none), ensure we are not in danger.
        if (players.size() <= 1) {
            // One player alone cannot be out of range, so any running countdown or damage phase
            // ends.
            resetCountdown(true);
            return;
        }

        List<Violation> violations = computeViolations(players, radius);
        lastViolations = violations;

        if (violations.isEmpty()) {
            // The regroup message only goes out if a warning or damage phase was actually running.
            if ((countdownActive || damagePhaseActive) && plugin.getConfig().getBoolean("distance-mode.ui.chat-warnings", false)) {
                Bukkit.broadcastMessage(Text.prefix(plugin.getConfig()) + "§aAll players regrouped!");
            }
            resetCountdown(true);
            return;
        }

        // Build set of players who are too far from at least one other player
        Map<UUID, Set<String>> playerViolations = buildPlayerViolationMap(violations);
        // A player is an offender only if they appear in at least one violating pair.
        Set<UUID> offenderIds = playerViolations.keySet();
        int offenderCount = offenderIds.size();

        // If we're in damage phase, continue damaging
        if (damagePhaseActive) {
            // Once damage has started it continues until everyone regroups; there is no new grace
            // period.
            tickDamagePhase(players, violations, radius, playerViolations, offenderCount);
            return;
        }

        // Start a fresh grace countdown if newly violating.
        if (!countdownActive) {
            countdownActive = true;
            secondsRemaining = grace;

            // Title on start
            if (plugin.getConfig().getBoolean("distance-mode.ui.title-on-start", true)) {
                showStartTitle(radius, secondsRemaining);
            }
            ensureBar();
            updateBar(players, radius, secondsRemaining, false, offenderCount);

            // Personalized actionbar for offenders (names of players too far from)
            if (plugin.getConfig().getBoolean("distance-mode.ui.actionbar", true) && grace > 0) {
                sendPersonalizedActionBars(players, playerViolations, secondsRemaining, false);
            }

            // Optional chat warning broadcast to everyone
            if (plugin.getConfig().getBoolean("distance-mode.ui.chat-warnings", false)) {
                Bukkit.broadcastMessage(Text.prefix(plugin.getConfig()) + "§c" + offenderCount + " player(s) out of range! §7(" + secondsRemaining + "s to regroup)");
            }

            // If grace is zero, immediately start damaging
            if (secondsRemaining <= 0) {
                enterDamagePhase(radius, offenderCount);
                return;
            }

            runSpookyFx(players, violations);
            return;
        }

        // Already counting down in grace period: decrement once per check so we can react at 3/2/1.
        secondsRemaining--;
        // Enters damage without refreshing the bar; the next check draws it in damage style.
        if (secondsRemaining <= 0) {
            enterDamagePhase(radius, offenderCount);
            return;
        }

        // Update widgets (bossbar + actionbar)
        ensureBar();
        updateBar(players, radius, secondsRemaining, false, offenderCount);
        if (plugin.getConfig().getBoolean("distance-mode.ui.actionbar", true)) {
            sendPersonalizedActionBars(players, playerViolations, secondsRemaining, false);
        }

        // Title at 3/2/1
        if (plugin.getConfig().getBoolean("distance-mode.ui.title-at-321", true) && (secondsRemaining == 3 || secondsRemaining == 2 || secondsRemaining == 1)) {
            freezer.titleAll("&cRegroup!", "&f" + secondsRemaining + "s", 0, 25, 5);
        }

        runSpookyFx(players, violations);
    }

    /** Build a map of player UUID -> list of player names they are too far from. */
    private Map<UUID, Set<String>> buildPlayerViolationMap(List<Violation> violations) {
        // Each pair is recorded in both directions. LinkedHashSet drops duplicates and keeps the
        // sorted violation order, so cross-world and farthest names come first.
        Map<UUID, Set<String>> map = new HashMap<>();
        for (Violation v : violations) {
            // Add b's name to a's set of "too far" players
            map.computeIfAbsent(v.a, k -> new LinkedHashSet<>()).add(v.bName);
            // Add a's name to b's set of "too far" players
            map.computeIfAbsent(v.b, k -> new LinkedHashSet<>()).add(v.aName);
        }
        return map;
    }

    /** Send personalized actionbar messages to each player showing who they're too far from. */
    private void sendPersonalizedActionBars(List<Player> players, Map<UUID, Set<String>> playerViolations, int seconds, boolean isDamagePhase) {
        for (Player p : players) {
            UUID pid = p.getUniqueId();
            // Null for players in range of everyone; they get the group count instead.
            Set<String> tooFarFrom = playerViolations.get(pid);

            String msg;
            if (tooFarFrom != null && !tooFarFrom.isEmpty()) {
                String namesStr = formatNamesForPlayer(tooFarFrom);
                if (isDamagePhase) {
                    msg = "§4Too far from " + namesStr + "! §8• §cTaking damage!";
                } else {
                    msg = "§cToo far from " + namesStr + "! §8• §f" + seconds + "s";
                }
            } else {
                // This player is within range of everyone, but someone else isn't
                int outOfRangeCount = playerViolations.size();
                if (isDamagePhase) {
                    msg = "§c" + outOfRangeCount + " player(s) out of range §8• §4Taking damage!";
                } else {
                    msg = "§c" + outOfRangeCount + " player(s) out of range §8• §f" + seconds + "s";
                }
            }

            p.sendActionBar(Text.c(msg));
        }
    }

    /** Format a set of names into readable text for a specific player. */
    private String formatNamesForPlayer(Set<String> names) {
        // Three or more names collapse to a count to keep the actionbar short.
        if (names == null || names.isEmpty()) return "others";
        List<String> list = new ArrayList<>(names);
        if (list.size() == 1) {
            return list.get(0);
        } else if (list.size() == 2) {
            return list.get(0) + " & " + list.get(1);
        } else {
            return "the group (" + list.size() + ")";
        }
    }

    /** Enter the damage phase after grace period expires. */
    private void enterDamagePhase(int radius, int offenderCount) {
        countdownActive = false;
        damagePhaseActive = true;
        // Starting the clock here means the first damage lands one full interval after damage
        // begins, not immediately.
        lastDamageTickMs = System.currentTimeMillis();

        if (plugin.getConfig().getBoolean("distance-mode.ui.chat-warnings", false)) {
            Bukkit.broadcastMessage(Text.prefix(plugin.getConfig()) + "§c§lTaking damage! §7Regroup to stop.");
        }

        freezer.titleAll("&4Too Far Apart!", "&cTaking damage until regrouped", 5, 60, 20);
        freezer.soundAll(Sound.ENTITY_WITHER_SPAWN, 0.4f, 1.2f);
    }

    /** Tick the damage phase - apply damage and update UI. */
    private void tickDamagePhase(List<Player> players, List<Violation> violations, int radius, Map<UUID, Set<String>> playerViolations, int offenderCount) {
        long now = System.currentTimeMillis();

        double damageIntervalSeconds = plugin.getConfig().getDouble("distance-mode.damage.interval-seconds", 2.0);
        double damagePoints = plugin.getConfig().getDouble("distance-mode.damage.points-per-tick", 1.0);
        // Example: 2.0 s becomes 2000 ms. Damage can only land on a check, so with 20-tick checks
        // a 2.5 s interval lands about every 3 s.
        long intervalMs = (long) (damageIntervalSeconds * 1000);

        // Update UI every tick (bossbar + actionbar)
        ensureBar();
        updateBar(players, radius, 0, true, offenderCount);
        if (plugin.getConfig().getBoolean("distance-mode.ui.actionbar", true)) {
            sendPersonalizedActionBars(players, playerViolations, 0, true);
        }

        // Check if it's time to apply damage
        if (now - lastDamageTickMs < intervalMs) {
            runSpookyFx(players, violations);
            return;
        }
        lastDamageTickMs = now;

        Set<UUID> offenderIds = playerViolations.keySet();
        // Zero or negative points keep the damage phase visuals running without lowering health.
        if (damagePoints <= 0 || offenderIds.isEmpty()) {
            runSpookyFx(players, violations);
            return;
        }

        // Apply damage to the shared health pool (capped at 1 health - death prevention)
        double currentHealth = state.getCurrentHealthPoints();
        // Normal hits leave the pool at 1 at most. The next hit at 1 or below takes the last point
        // and ends the mission.
        if (currentHealth <= 1.0) {
            // Already at minimum - deal final 1 point to trigger mission failure
            double finalDamage = 1.0;
            state.addDamageBucketPoints("distance", finalDamage);

            // Attribute final damage across offenders
            double perPlayerFinal = finalDamage / offenderIds.size();
            for (UUID id : offenderIds) {
                state.addDamageTakenPoints(id, perPlayerFinal);
                state.addDailyDamageTakenPoints(id, perPlayerFinal);
            }
            state.registerDamageToday();
            plugin.saveState();

            // Trigger mission failure through GameplayListener
            gameplayListener.triggerMissionFailed();
            // Clears the damage phase so no further hits follow the failure.
            resetCountdown(true);
            return;
        }

        // Calculate actual damage (capped at leaving 1 health)
        double newHealth = currentHealth - damagePoints;
        double actualDamage = damagePoints;
        // Example: health 2.5 with 2 points would reach 0.5, so only 1.5 is dealt and health stays
        // at 1.0.
        if (newHealth < 1.0) {
            actualDamage = currentHealth - 1.0;
            newHealth = 1.0;
        }

        state.setCurrentHealthPoints(newHealth);
        plugin.saveState();

        // Damage bucket
        state.addDamageBucketPoints("distance", actualDamage);

        // NOTE: Do NOT call p.damage() here - we manage health ourselves.
        // Just set the player's visible health to match.

        // Attribute damage to health REDUCTION across offenders
        double perPlayerDamage = actualDamage / offenderIds.size();
        for (UUID id : offenderIds) {
            state.addDamageTakenPoints(id, perPlayerDamage);
            state.addDailyDamageTakenPoints(id, perPlayerDamage);
        }
        state.registerDamageToday();

        // Update visible health for all survival players (no damage indicators for non-offenders)
        for (Player p : players) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;
            try {
                // Falls back to 20 when the player has no max-health attribute.
                double playerMax = 20.0;
                AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
                if (attr != null) {
                    playerMax = attr.getValue();
                }
                // Cap health at 1 minimum to prevent death
                double clampedHealth = Math.max(1.0, Math.min(newHealth, playerMax));
                if (!p.isDead()) {
                    p.setHealth(clampedHealth);
                    // Called right after setHealth, so it sees the health just applied.
                    gameplayListener.seedHealthBaseline(p);
                }
            } catch (Throwable ignored) {
            }
        }

        // Play hurt sound for all players when damage is applied
        for (Player p : players) {
            try {
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.5f, 0.8f);
            } catch (Throwable ignored) {
            }
            // Particle VFX only at offenders
            if (offenderIds.contains(p.getUniqueId())) {
                try {
                    p.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, p.getLocation().add(0, 1.0, 0), 8, 0.4, 0.4, 0.4, 0.0);
                } catch (Throwable ignored) {
                }
            }
        }

        runSpookyFx(players, violations);
    }

    private List<Violation> computeViolations(List<Player> players, int radiusBlocks) {
        // Comparing squared distances avoids a square root per pair. The double cast keeps large
        // radii from overflowing int; 75 gives 5625.
        double radiusSq = (double) radiusBlocks * radiusBlocks;
        List<Violation> out = new ArrayList<>();

        for (int i = 0; i < players.size(); i++) {
            Player a = players.get(i);
            Location la = a.getLocation();
            // Starting at i + 1 checks each unordered pair exactly once.
            for (int j = i + 1; j < players.size(); j++) {
                Player b = players.get(j);
                // A pair in different or unknown worlds always violates, whatever the coordinates.
                if (la.getWorld() == null || b.getWorld() == null || la.getWorld() != b.getWorld()) {
                    out.add(Violation.diffWorld(a.getUniqueId(), b.getUniqueId(), a.getName(), b.getName()));
                    continue;
                }
                double dSq = la.distanceSquared(b.getLocation());
                if (dSq > radiusSq) {
                    // The root is taken only for pairs already out of range.
                    double d = Math.sqrt(dSq);
                    out.add(new Violation(a.getUniqueId(), b.getUniqueId(), a.getName(), b.getName(), d, false));
                }
            }
        }
        // Prioritize cross-world violations, then largest distance.
        out.sort((x, y) -> {
            if (x.differentWorld && !y.differentWorld) return -1;
            if (!x.differentWorld && y.differentWorld) return 1;
            return Double.compare(y.distance, x.distance);
        });
        return out;
    }

    private void ensureBar() {
        // One bar is created and reused. If disabled in config it stays null and updateBar does
        // nothing.
        if (bar != null) return;

        boolean enabled = plugin.getConfig().getBoolean("distance-mode.bossbar.enabled", true);
        if (!enabled) return;

        bar = Bukkit.createBossBar(Text.c("&cDistance Mode"), BarColor.RED, BarStyle.SEGMENTED_10);
        bar.setVisible(true);
    }

    private void updateBar(List<Player> players, int radius, int remaining, boolean isDamagePhase, int offenderCount) {
        if (bar == null) return;

        // Keep bar visible only for survival players
        Set<UUID> allowed = players.stream().map(OfflinePlayer::getUniqueId).collect(Collectors.toSet());
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;
            if (!allowed.contains(p.getUniqueId())) continue;
            if (!bar.getPlayers().contains(p)) bar.addPlayer(p);
        }
        // Remove players from bar who are no longer survival
        for (Player existing : new ArrayList<>(bar.getPlayers())) {
            if (!allowed.contains(existing.getUniqueId())) {
                bar.removePlayer(existing);
            }
        }

        String playerWord = offenderCount == 1 ? "player" : "players";

        if (isDamagePhase) {
            bar.setProgress(0.0);
            bar.setColor(BarColor.RED);
            bar.setTitle(Text.c("&4" + offenderCount + " " + playerWord + " out of range §8• §cTaking damage!"));
        } else {
            // Grace is floored at 1 to avoid dividing by zero. Progress is clamped because Bukkit
            // accepts only 0..1. Example: 10 of 20 gives 0.5.
            int grace = Math.max(1, plugin.getConfig().getInt("distance-mode.grace-seconds", 20));
            double progress = Math.max(0.0, Math.min(1.0, (double) remaining / grace));
            bar.setProgress(progress);
            bar.setColor(BarColor.YELLOW);
            bar.setTitle(Text.c("&c" + offenderCount + " " + playerWord + " out of range §8• §f" + remaining + "s"));
        }
    }

    private void clearBar() {
        if (bar == null) return;
        // Separate try blocks so a failure in one step still runs the other and always releases
        // the bar.
        try { bar.removeAll(); } catch (Throwable ignored) {}
        try { bar.setVisible(false); } catch (Throwable ignored) {}
        bar = null;
    }

    private void showStartTitle(int radius, int remaining) {
        freezer.titleAll("&cToo Far Apart!", "&fRegroup within §c" + radius + "§f blocks", 5, 60, 20);
    }

    /** Ambient sounds and short darkness pulses for extra tension while out of range. */
    private void runSpookyFx(List<Player> players, List<Violation> violations) {
        if (!plugin.getConfig().getBoolean("distance-mode.spooky.enabled", true)) return;
        // Effects run only while a countdown or damage phase is active.
        if (!countdownActive && !damagePhaseActive) return;

        long now = System.currentTimeMillis();

        int soundEvery = Math.max(1, plugin.getConfig().getInt("distance-mode.spooky.sound-interval-seconds", 3));
        // Multiplying by 1000L keeps the milliseconds in long arithmetic.
        long soundEveryMs = soundEvery * 1000L;

        int darkEvery = Math.max(2, plugin.getConfig().getInt("distance-mode.spooky.darkness-interval-seconds", 6));
        long darkEveryMs = darkEvery * 1000L;
        int darkDuration = Math.max(1, plugin.getConfig().getInt("distance-mode.spooky.darkness-duration-seconds", 2));
        int amplifier = Math.max(0, plugin.getConfig().getInt("distance-mode.spooky.darkness-amplifier", 0));
        boolean onlyOffenders = plugin.getConfig().getBoolean("distance-mode.spooky.darkness-only-offenders", false);

        Set<UUID> offenderIds = new HashSet<>();
        for (Violation v : violations) {
            offenderIds.add(v.a);
            offenderIds.add(v.b);
        }

        // Sounds
        if (now - lastSoundAtMs >= soundEveryMs) {
            lastSoundAtMs = now;
            Sound s = damagePhaseActive ? Sound.ENTITY_WARDEN_HEARTBEAT : Sound.AMBIENT_CAVE;
            float vol = damagePhaseActive ? 0.6f : 0.45f;
            float pitch = 0.75f;
            // Random jitter of ±0.06 around 0.75 gives pitches of about 0.69 to 0.81; the clamp
            // keeps them within 0.6..1.2.
            pitch = Math.max(0.6f, Math.min(1.2f, pitch + (float)(Math.random() * 0.12 - 0.06)));

            for (Player p : players) {
                try { p.playSound(p.getLocation(), s, vol, pitch); } catch (Throwable ignored) {}
            }
        }

        // Darkness (purely existing potion effect)
        if (now - lastDarknessAtMs >= darkEveryMs) {
            lastDarknessAtMs = now;
            PotionEffectType darkness = PotionEffectType.DARKNESS;
            // Seconds to ticks at 20 per second; 2 s becomes 40 ticks.
            int ticks = darkDuration * 20;
            // Damage phase makes the darkness one level stronger, capped at 2. Example: config 0
            // becomes 1.
            int effectAmplifier = damagePhaseActive ? Math.min(amplifier + 1, 2) : amplifier;

            for (Player p : players) {
                if (onlyOffenders && !offenderIds.contains(p.getUniqueId())) continue;
                try {
                    // Ambient effect with no particles and no icon.
                    p.addPotionEffect(new PotionEffect(darkness, ticks, effectAmplifier, true, false, false));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Clearing the timers also makes the next countdown's effects start at once and restarts the
     * damage clock.
     */
    private void resetCountdown(boolean clearUx) {
        countdownActive = false;
        damagePhaseActive = false;
        secondsRemaining = 0;
        lastViolations = List.of();
        lastSoundAtMs = 0L;
        lastDarknessAtMs = 0L;
        lastDamageTickMs = 0L;
        if (clearUx) clearBar();
    }

    /**
     * Pause on disconnect while Distance mode is enabled and game is running.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (!plugin.getConfig().getBoolean("distance-mode.pause-on-player-leave", true)) return;
        if (state.getPhase() != GameState.Phase.RUNNING) return;
        if (!state.isDistanceEnabled()) return;

        // The next timer check sees PAUSED and resets the countdown; saving keeps the pause in the
        // stored state.
        state.setPhase(GameState.Phase.PAUSED);
        plugin.saveState();

        // Keep it readable and simple (no effects/particles here).
        freezer.titleAll("&bPaused", "&7A player left during Distance mode.", 10, 70, 20);
        // A freeze failure is ignored so the message and reset still run.
        try { freezer.applyFreeze(true); } catch (Throwable ignored) {}

        if (plugin.getConfig().getBoolean("distance-mode.ui.chat-warnings", false)) {
            Bukkit.broadcastMessage(Text.prefix(plugin.getConfig()) + "§bGame paused §7- §f" + e.getPlayer().getName() + "§7 left.");
        }

        resetCountdown(true);
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static String trim1(double d) {
        // whole numbers without decimals, otherwise 1 decimal
        if (Math.abs(d - Math.round(d)) < 0.0001) return Integer.toString((int) Math.round(d));
        return String.format(Locale.US, "%.1f", d);
    }

    private static final class Violation {
        final UUID a;
        final UUID b;
        final String aName;
        final String bName;
        final double distance;
        final boolean differentWorld;

        Violation(UUID a, UUID b, String aName, String bName, double distance, boolean differentWorld) {
            this.a = a;
            this.b = b;
            this.aName = aName;
            this.bName = bName;
            this.distance = distance;
            this.differentWorld = differentWorld;
        }

        static Violation diffWorld(UUID a, UUID b, String aName, String bName) {
            // Distance is 0.0 here; ordering of cross-world pairs relies on the flag, not the
            // distance.
            return new Violation(a, b, aName, bName, 0.0, true);
        }
    }
}
