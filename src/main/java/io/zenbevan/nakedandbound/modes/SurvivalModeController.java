/*
 * Keeps a stamina value for each player in survival mode. Movement, jumps and block hits drain it,
 * scaled by how full the main inventory is, and it comes back while the player rests. A one-tick
 * task started by enable() checks how far each player moved since the last tick, updates stamina,
 * then sets walk speed, mining fatigue, darkness, a heartbeat sound and a boss bar. The jump and
 * mining handlers subtract from the same stamina map between ticks. At zero the player must stand
 * still for a delay before stamina regenerates, and after a separate delay shared damage is dealt
 * at intervals through GameplayListener.
 */
package io.zenbevan.nakedandbound.modes;

import io.zenbevan.nakedandbound.GameState;
import io.zenbevan.nakedandbound.GameplayListener;
import io.zenbevan.nakedandbound.NakedAndBoundPlugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class SurvivalModeController implements Listener {

    private final NakedAndBoundPlugin plugin;
    private final GameState state;
    private final GameplayListener gameplayListener;

    private BukkitTask tickTask;

    /**
     * Stamina per player. Reads that find no entry treat the player as full (maxStamina), and the
     * tick loop writes an entry for every survival player it processes.
     */
    private final Map<UUID, Double> stamina = new HashMap<>();
    /**
     * Location sampled at each isMovingNow call. Only the horizontal distance from it is measured.
     */
    private final Map<UUID, Location> lastLoc = new HashMap<>();
    private final Map<UUID, Long> lastActiveAtMs = new HashMap<>();

    /**
     * Time stamina was first seen at zero. applyExhaustionDamage sets it, and it is the base for
     * both the damage delay and the boss bar countdown.
     */
    private final Map<UUID, Long> zeroStaminaAtMs = new HashMap<>();
    /**
     * Time the player began standing still at zero. It is removed as soon as they move, which
     * restarts the regen delay.
     */
    private final Map<UUID, Long> zeroRestStartMs = new HashMap<>();
    /**
     * An absent entry counts as 0, so the first damage after the delay is never held back by the
     * interval.
     */
    private final Map<UUID, Long> lastExhaustionDamageAtMs = new HashMap<>();
    private final Map<UUID, Long> lastMineDrainAtMs = new HashMap<>();
    
    private final Map<UUID, BossBar> bars = new HashMap<>();
    private final Map<UUID, Long> lastJumpAtMs = new HashMap<>();

    // config
    private double maxStamina;
    /**
     * Per-tick amounts at 20 ticks per second. With the defaults and an empty inventory, sprint
     * drain of 0.8 empties 100 stamina in 125 ticks, about 6.25 seconds.
     */
    private double sprintDrainPerTick;
    private double walkDrainPerTick;
    private double jumpDrain;
    private double miningDrainPerHit;
    private double regenRatePerTick;
    /**
     * Drain multiplier when all 36 main inventory slots hold an item. getWeightMultiplier scales
     * linearly from 1.0 at empty.
     */
    private double weightMultiplierMax;

    private float slowWalkSpeed;
    private float normalWalkSpeed;

    private int zeroRegenDelaySeconds;
    private int exhaustionDamageDelaySeconds;
    private int exhaustionDamageIntervalSeconds;
    private double exhaustionDamagePoints;

    private double lowStaminaThreshold;

    private int fatigueLowAmplifier;
    private int fatigueZeroAmplifier;

    private BarColor barColor;
    private BarStyle barStyle;

    private boolean darknessVignetteEnabled;
    private int darknessDurationTicks;
    private int darknessAmplifier;

    private boolean heartbeatEnabled;
    private int heartbeatIntervalTicks;
    
    /**
     * Compared as a square: a tick counts as movement when horizontal displacement exceeds 0.035
     * blocks, or 0.001225 squared.
     */
    private static final double MOVE_EPSILON = 0.035;
    private static final long MINING_DRAIN_THROTTLE_MS = 120;
    private static final long JUMP_THROTTLE_MS = 180;

    private int barTitleUpdateEveryTicks = 5;
    /**
     * Shared by every player and incremented on each tick, even while the game is not running.
     * Boss bar title throttling and heartbeat timing are both based on it.
     */
    private int tickCounter = 0;

    public SurvivalModeController(NakedAndBoundPlugin plugin, GameState state, GameplayListener gameplayListener) {
        this.plugin = plugin;
        this.state = state;
        this.gameplayListener = gameplayListener;
        loadConfig();
    }

    public void loadConfig() {
        FileConfiguration c = plugin.getConfig();

        this.maxStamina = c.getDouble("survival-mode.max-stamina", 100.0);
        this.sprintDrainPerTick = c.getDouble("survival-mode.sprint-drain", 0.8);
        this.walkDrainPerTick = c.getDouble("survival-mode.walk-drain", 0.2);
        this.jumpDrain = c.getDouble("survival-mode.jump-drain", 5.0);
        this.miningDrainPerHit = c.getDouble("survival-mode.mining-drain", 0.3);
        this.regenRatePerTick = c.getDouble("survival-mode.regen-rate", 0.5);
        this.weightMultiplierMax = c.getDouble("survival-mode.weight-multiplier-max", 3.0);

        this.slowWalkSpeed = (float) c.getDouble("survival-mode.slow-walk-speed", 0.05);
        this.normalWalkSpeed = (float) c.getDouble("survival-mode.normal-walk-speed", 0.2);

        this.zeroRegenDelaySeconds = c.getInt("survival-mode.zero-regen-delay-seconds", 5);
        this.exhaustionDamageDelaySeconds = c.getInt("survival-mode.exhaustion-damage-delay-seconds", 3);
        this.exhaustionDamageIntervalSeconds = c.getInt("survival-mode.exhaustion-damage-interval-seconds", 5);
        this.exhaustionDamagePoints = c.getDouble("survival-mode.exhaustion-damage-points", 1.0);

        this.lowStaminaThreshold = c.getDouble("survival-mode.low-stamina-threshold", 20.0);

        this.fatigueLowAmplifier = c.getInt("survival-mode.mining-fatigue.low-amplifier", 0);
        this.fatigueZeroAmplifier = c.getInt("survival-mode.mining-fatigue.zero-amplifier", 1);

        String bc = c.getString("survival-mode.bossbar.color", "GREEN");
        String bs = c.getString("survival-mode.bossbar.style", "SEGMENTED_12");

        this.barColor = parseBarColor(bc, BarColor.GREEN);
        this.barStyle = parseBarStyle(bs, BarStyle.SEGMENTED_12);

        this.darknessVignetteEnabled = c.getBoolean("survival-mode.exhaustion.darkness.enabled", true);
        // The lower bounds keep effects from being too short to notice. They also stop the modulo
        // in tick-based checks from dividing by zero.
        this.darknessDurationTicks = Math.max(20, c.getInt("survival-mode.exhaustion.darkness.duration-ticks", 40));
        this.darknessAmplifier = Math.max(0, c.getInt("survival-mode.exhaustion.darkness.amplifier", 0));

        this.heartbeatEnabled = c.getBoolean("survival-mode.exhaustion.heartbeat.enabled", true);
        this.heartbeatIntervalTicks = Math.max(10, c.getInt("survival-mode.exhaustion.heartbeat.interval-ticks", 40));

        this.barTitleUpdateEveryTicks = Math.max(1, c.getInt("survival-mode.bossbar.title-update-every-ticks", 5));
    }

    public void enable() {
        // Unregistering first means calling enable() a second time does not register the handlers
        // twice.
        try { HandlerList.unregisterAll(this); } catch (Throwable ignored) {}
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Only players already online and in survival are set up here. Others are set up in
        // onJoin.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;
            initPlayer(p);
        }

        // Cancels any earlier task so a second enable() does not leave two tickers running.
        if (tickTask != null) tickTask.cancel();
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void disable() {
        try { HandlerList.unregisterAll(this); } catch (Throwable ignored) {}
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        for (BossBar b : bars.values()) {
            try { b.removeAll(); } catch (Throwable ignored) {}
            try { b.setVisible(false); } catch (Throwable ignored) {}
        }
        bars.clear();
        stamina.clear();
        lastLoc.clear();
        lastActiveAtMs.clear();
        zeroStaminaAtMs.clear();
        zeroRestStartMs.clear();
        lastExhaustionDamageAtMs.clear();
        lastMineDrainAtMs.clear();
        lastJumpAtMs.clear();
    }

    /**
     * Drops all tracking for the player, so a later initPlayer starts them at full stamina. It
     * also puts back the normal walk speed and removes the effects this class applies.
     */
    public void resetPlayer(Player p) {
        if (p == null) return;
        UUID id = p.getUniqueId();
        stamina.remove(id);
        lastLoc.remove(id);
        lastActiveAtMs.remove(id);

        zeroStaminaAtMs.remove(id);
        zeroRestStartMs.remove(id);
        lastExhaustionDamageAtMs.remove(id);
        lastMineDrainAtMs.remove(id);
        lastJumpAtMs.remove(id);

        try { p.setWalkSpeed(normalWalkSpeed); } catch (Throwable ignored) {}
        try { p.removePotionEffect(PotionEffectType.MINING_FATIGUE); } catch (Throwable ignored) {}
        try { p.removePotionEffect(PotionEffectType.DARKNESS); } catch (Throwable ignored) {}

        BossBar b = bars.remove(id);
        if (b != null) {
            try { b.removeAll(); } catch (Throwable ignored) {}
            try { b.setVisible(false); } catch (Throwable ignored) {}
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;
        initPlayer(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        resetPlayer(e.getPlayer());
    }

    /**
     * putIfAbsent keeps any stamina already stored. The boss bar is created on the next tick
     * through the scheduler, not right away.
     */
    private void initPlayer(Player p) {
        UUID id = p.getUniqueId();
        stamina.putIfAbsent(id, maxStamina);
        lastLoc.put(id, p.getLocation().clone());
        lastActiveAtMs.put(id, System.currentTimeMillis());
        Bukkit.getScheduler().runTask(plugin, () -> ensureBar(p));
    }

    private void tick() {
        tickCounter++;

        if (state.getPhase() != GameState.Phase.RUNNING) return;
        if (!state.isSurvivalEnabled()) return;

        long now = System.currentTimeMillis();

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;

            UUID id = p.getUniqueId();
            double s = stamina.getOrDefault(id, maxStamina);

            // Must run every tick, because it also moves the lastLoc baseline forward.
            boolean moving = isMovingNow(p);
            boolean inVehicle = p.isInsideVehicle();

            // Riding a vehicle always regenerates stamina and clears exhaustion, whether the
            // vehicle is moving or not.
            if (inVehicle) {
                s = clamp(s + regenRatePerTick, 0, maxStamina);
                stamina.put(id, s);
                clearExhaustionState(id);
                applyMovementEffects(p, s);
                updateBossBar(p, s, now, false);
                continue;
            }

            // Example: s=10, sprinting, 18 of 36 slots filled. Weight is 1+0.5*2=2.0 and drain is
            // 0.8*2=1.6, leaving s=8.4.
            if (s > 0) {
                clearExhaustionState(id);

                if (moving) {
                    double drain = getMovementDrain(p);
                    s -= drain;
                    lastActiveAtMs.put(id, now);
                } else {
                    s += regenRatePerTick;
                }
                s = clamp(s, 0, maxStamina);
                stamina.put(id, s);

            } else {
                s = 0;
                stamina.put(id, 0.0);

                if (!moving) {
                    // putIfAbsent keeps the first moment of rest, so the delay runs across
                    // consecutive still ticks.
                    zeroRestStartMs.putIfAbsent(id, now);
                    long restStart = zeroRestStartMs.getOrDefault(id, now);
                    // With the default 5 s, after 5000 ms standing still one regen step gives
                    // s=0.5. Exhaustion is cleared, and the next tick takes the positive branch.
                    if (now - restStart >= zeroRegenDelaySeconds * 1000L) {
                        s = clamp(s + regenRatePerTick, 0, maxStamina);
                        stamina.put(id, s);
                        if (s > 0) clearExhaustionState(id);
                    }
                } else {
                    zeroRestStartMs.remove(id);
                }

                applyExhaustionDamage(p, now);
            }

            // Effects read the stored value, so they see the result of whichever branch ran above.
            applyMovementEffects(p, stamina.getOrDefault(id, 0.0));
            applyExhaustionVibe(p, stamina.getOrDefault(id, 0.0), now);
            updateBossBar(p, stamina.getOrDefault(id, 0.0), now, moving);
        }
    }

    private boolean isMovingNow(Player p) {
        UUID id = p.getUniqueId();
        Location prev = lastLoc.get(id);
        Location cur = p.getLocation();

        // On the first sample or a change of world, the baseline is reset and the tick counts as
        // not moving.
        if (prev == null || prev.getWorld() == null || cur.getWorld() == null || prev.getWorld() != cur.getWorld()) {
            lastLoc.put(id, cur.clone());
            return false;
        }

        double dx = cur.getX() - prev.getX();
        double dz = cur.getZ() - prev.getZ();
        double d2 = dx*dx + dz*dz;

        lastLoc.put(id, cur.clone());
        
        // Sprinting counts as moving even when displacement this tick is below the threshold.
        if (p.isSprinting()) return true;
        return d2 > (MOVE_EPSILON * MOVE_EPSILON);
    }

    private double getMovementDrain(Player p) {
        double weight = getWeightMultiplier(p);
        if (p.isSprinting()) return sprintDrainPerTick * weight;
        return walkDrainPerTick * weight;
    }

    @EventHandler
    public void onToggleSprint(PlayerToggleSprintEvent e) {
        if (!e.isSprinting()) return;
        UUID id = e.getPlayer().getUniqueId();
        double s = stamina.getOrDefault(id, maxStamina);
        if (s <= 0.0) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMoveForJump(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;
        if (p.isInsideVehicle()) return;

        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;
        
        double yDiff = to.getY() - from.getY();
        // Only an upward step this large while on the ground counts as a jump.
        if (yDiff < 0.32) return;
        if (!p.isOnGround()) return;

        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        long last = lastJumpAtMs.getOrDefault(id, 0L);
        if ((now - last) < JUMP_THROTTLE_MS) return;
        lastJumpAtMs.put(id, now);

        double s = stamina.getOrDefault(id, maxStamina);
        // At zero no further drain happens. The tick loop handles the exhausted state.
        if (s <= 0.0) return;

        // Example: default jumpDrain 5 costs 5 with an empty inventory and 15 with all 36 slots
        // filled (weight 3.0).
        s -= (jumpDrain * getWeightMultiplier(p));
        stamina.put(id, clamp(s, 0, maxStamina));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMine(BlockDamageEvent e) {
        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;
        if (p.isInsideVehicle()) return;

        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        long last = lastMineDrainAtMs.getOrDefault(id, 0L);
        if ((now - last) < MINING_DRAIN_THROTTLE_MS) return;
        lastMineDrainAtMs.put(id, now);

        double s = stamina.getOrDefault(id, maxStamina);
        if (s <= 0.0) return;

        s -= (miningDrainPerHit * getWeightMultiplier(p));
        stamina.put(id, clamp(s, 0, maxStamina));
        lastActiveAtMs.put(id, now);
    }

    /**
     * Two gates apply: time since stamina hit zero, then time since the last hit. With the
     * defaults, stamina reaching zero at t=0 gives damage at t≥3000 ms and then at least 5000 ms
     * apart. The amount never goes below 0.5.
     */
    private void applyExhaustionDamage(Player p, long now) {
        UUID id = p.getUniqueId();

        zeroStaminaAtMs.putIfAbsent(id, now);
        long zeroAt = zeroStaminaAtMs.getOrDefault(id, now);
        if (now - zeroAt < exhaustionDamageDelaySeconds * 1000L) return;

        long last = lastExhaustionDamageAtMs.getOrDefault(id, 0L);
        if (now - last < exhaustionDamageIntervalSeconds * 1000L) return;

        lastExhaustionDamageAtMs.put(id, now);

        double pts = Math.max(0.5, exhaustionDamagePoints);
        gameplayListener.applyExternalSharedDamage(pts, "exhaustion", p);
    }

    private void clearExhaustionState(UUID id) {
        zeroStaminaAtMs.remove(id);
        zeroRestStartMs.remove(id);
        lastExhaustionDamageAtMs.remove(id);
    }

    /**
     * Three stamina bands. At zero: sprint off, slow walk speed, fatigue at zero strength. Below
     * the threshold: sprint off, normal speed, fatigue at low strength. Otherwise: normal speed
     * and no fatigue. Walk speed is only written when it differs by more than 0.001.
     */
    private void applyMovementEffects(Player p, double s) {
        if (s <= 0.0001) {
            try {
                p.setSprinting(false);
                if (Math.abs(p.getWalkSpeed() - slowWalkSpeed) > 0.001f) p.setWalkSpeed(slowWalkSpeed);
            } catch (Throwable ignored) {}
            // The 30-tick effect is reapplied every tick, so it lasts while the condition holds
            // and wears off within 1.5 s after it ends.
            applyPotionSafe(p, PotionEffectType.MINING_FATIGUE, 30, fatigueZeroAmplifier);
            return;
        }

        if (s < lowStaminaThreshold) {
            try {
                p.setSprinting(false);
                if (Math.abs(p.getWalkSpeed() - normalWalkSpeed) > 0.001f) p.setWalkSpeed(normalWalkSpeed);
            } catch (Throwable ignored) {}
            applyPotionSafe(p, PotionEffectType.MINING_FATIGUE, 30, fatigueLowAmplifier);
        } else {
            try {
                if (Math.abs(p.getWalkSpeed() - normalWalkSpeed) > 0.001f) p.setWalkSpeed(normalWalkSpeed);
            } catch (Throwable ignored) {}
            try { p.removePotionEffect(PotionEffectType.MINING_FATIGUE); } catch (Throwable ignored) {}
        }
    }

    private void applyExhaustionVibe(Player p, double s, long now) {
        if (s > 0.0001) {
            try { p.removePotionEffect(PotionEffectType.DARKNESS); } catch (Throwable ignored) {}
            return;
        }

        // The beat follows the shared tick counter, so the first beat can come anywhere within one
        // interval after stamina reaches zero.
        if (heartbeatEnabled && (tickCounter % heartbeatIntervalTicks) == 0) {
            // resolveSound returns the first name that matches a Sound constant, or null if none
            // matches.
            Sound hb = resolveSound("ENTITY_WARDEN_HEARTBEAT", "ENTITY_WARDEN_HEARTBEAT", "AMBIENT_CAVE");
            if (hb != null) {
                try { p.playSound(p.getLocation(), hb, 0.35f, 0.75f); } catch (Throwable ignored) {}
            }
        }

        if (darknessVignetteEnabled) {
            applyPotionSafe(p, PotionEffectType.DARKNESS, darknessDurationTicks, darknessAmplifier);
        }
    }

    private void applyPotionSafe(Player p, PotionEffectType type, int durationTicks, int amplifier) {
        try {
            // Ambient, with no particles and no icon, so the effects show little on screen beyond
            // their own visual effect.
            p.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, true, false, false));
        } catch (Throwable ignored) {}
    }

    /**
     * Creates one bar per player and does nothing if the player already has one. This lets
     * updateBossBar call it every tick.
     */
    private void ensureBar(Player p) {
        UUID id = p.getUniqueId();
        if (bars.containsKey(id)) return;

        BossBar b = Bukkit.createBossBar(color("&aStamina"), barColor, barStyle);
        b.setVisible(true);
        b.addPlayer(p);
        bars.put(id, b);
    }

    private void updateBossBar(Player p, double s, long now, boolean moving) {
        ensureBar(p);
        BossBar b = bars.get(p.getUniqueId());
        if (b == null) return;

        // Example: s=37.5 with max 100 gives progress 0.375. Math.max(1, …) keeps a zero or
        // negative max from causing a division error.
        double progress = clamp(s / Math.max(1, maxStamina), 0.0, 1.0);
        try { b.setProgress(progress); } catch (Throwable ignored) {}

        if ((tickCounter % barTitleUpdateEveryTicks) != 0) return;

        if (s <= 0.0001) {
            long zeroAt = zeroStaminaAtMs.getOrDefault(p.getUniqueId(), now);
            long sinceZeroMs = Math.max(0, now - zeroAt);

            long dmgDelayLeft = Math.max(0, exhaustionDamageDelaySeconds * 1000L - sinceZeroMs);
            // Seconds are shown as whole seconds plus one. For example, a 3 s delay with 1200 ms
            // elapsed leaves 1800 ms, which shows as "2s".
            String dmgText = dmgDelayLeft > 0 ? ("&cEXHAUSTED &8• &7damage in &f" + ((dmgDelayLeft / 1000L) + 1) + "s") : "&cEXHAUSTED &8• &7taking damage";

            // 0 means the player is not resting right now, so the full regen delay is shown.
            long restStart = zeroRestStartMs.getOrDefault(p.getUniqueId(), 0L);
            long restLeft = 0L;
            if (restStart > 0) {
                restLeft = Math.max(0L, (zeroRegenDelaySeconds * 1000L) - (now - restStart));
            } else {
                restLeft = (zeroRegenDelaySeconds * 1000L);
            }

            String restText = moving ? "&7stop to recover" : ("&7recover in &f" + ((restLeft / 1000L) + 1) + "s");

            b.setTitle(color(dmgText + " &8• " + restText));
            return;
        }

        String level = (s < lowStaminaThreshold) ? "&eLOW" : "&aOK";
        // Rounding can show a value such as 19.6 as "20" while the label still reads LOW against a
        // threshold of 20.
        b.setTitle(color("&aStamina &8• " + level + " &7(" + ((int) Math.round(s)) + "/" + ((int) Math.round(maxStamina)) + ")"));
    }

    /**
     * Counts non-empty slots 0–35 whatever the stack size. Example: 9 filled slots gives ratio
     * 0.25 and multiplier 1+0.25*(3−1)=1.5 with the default max.
     */
    private double getWeightMultiplier(Player p) {
        int filled = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack it = p.getInventory().getItem(i);
            if (it != null && it.getType() != Material.AIR) filled++;
        }
        double ratio = filled / 36.0;
        return 1.0 + ratio * (weightMultiplierMax - 1.0);
    }

    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
    @SuppressWarnings("deprecation")
    private static String color(String s) { return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s); }

    /**
     * Matching ignores case and surrounding spaces. Any unknown name falls back to the given
     * default.
     */
    private static BarColor parseBarColor(String s, BarColor fallback) {
        if (s == null) return fallback;
        try { return BarColor.valueOf(s.trim().toUpperCase(Locale.ROOT)); } catch (Throwable ignored) { return fallback; }
    }

    private static BarStyle parseBarStyle(String s, BarStyle fallback) {
        if (s == null) return fallback;
        try { return BarStyle.valueOf(s.trim().toUpperCase(Locale.ROOT)); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Tries the names in order and skips nulls and unknown names.
     */
    private static Sound resolveSound(String... names) {
        for (String n : names) {
            if (n == null) continue;
            try { return Sound.valueOf(n); } catch (Throwable ignored) {}
        }
        return null;
    }
}
