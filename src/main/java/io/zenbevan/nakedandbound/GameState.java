/*
 * Holds the mutable state of one run (phase, day counter, feature flags, the shared health pool,
 * the day's task, the start location, per-player damage and healing totals, the no-damage streak
 * and per-cause damage buckets) and moves part of it to and from a YamlConfiguration through load
 * and save. load takes the config's max-health value only as a fallback, lets stored data override
 * it, then clamps current health into range. save writes each feature flag under its own key and
 * removes the single game-mode key, so data written by save is read back through the per-feature
 * branch. Setters clamp their input so days, streaks and timestamps stay non-negative and current
 * health stays between 0 and max.
 */
package io.zenbevan.nakedandbound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class GameState {

    /**
     * isFrozen counts both FROZEN_DAY_END and PAUSED as frozen, and isActive is true for every
     * phase except STOPPED, FAILED included.
     */
    public enum Phase {
        STOPPED,
        RUNNING,
        FROZEN_DAY_END,
        PAUSED,
        FAILED
    }

    private final NakedAndBoundPlugin plugin;

    private Phase phase = Phase.STOPPED;
    private int day;

    /**
     * These flags are independent, so several can be on at once when read from the features keys;
     * the game-mode fallback in load turns on at most one.
     */
    private boolean distanceEnabled;
    private boolean wildcardEnabled;
    private boolean survivalEnabled;
    private boolean decayEnabled;

    /**
     * load and setMaxHealthPoints keep the max at 1.0 or above, and every write to current health
     * clamps it into 0..max.
     */
    private double maxHealthPoints;
    private double currentHealthPoints;

    // internal guard for restore/sync operations
    private boolean internalHealthUpdate;

    /**
     * Stored and persisted here only; load and the setter floor it at 0.
     */
    private long lastFeedbackMs;
    private boolean frozeThisDay;

    // ---------------------------
    // Day Objective
    // ---------------------------
    private String currentTask;

    // ---------------------------
    // Run timing (epoch ms)
    // ---------------------------
    private long runStartedAtMs = 0L;

    // ---------------------------
    // Start Location
    // ---------------------------
    private String startWorldName = null;
    /**
     * The coordinates only mean something while startWorldName is non-null; clearStartLocation
     * zeroes them.
     */
    private double startX = 0.0D;
    private double startY = 0.0D;
    private double startZ = 0.0D;
    private float startYaw = 0.0F;
    private float startPitch = 0.0F;

    // ---------------------------
    // Points model
    // ---------------------------

    // Run totals
    private final Map<UUID, Double> damageTakenPoints = new HashMap<>();
    /**
     * Run totals keyed by player UUID. The add methods skip null ids and amounts of zero or less,
     * so only positive values are kept. save and load do not touch these maps; the snapshot
     * getters together with setDamageTaken and setHeartsRestored let a caller copy them out and
     * back in.
     */
    private final Map<UUID, Double> heartsRestoredPoints = new HashMap<>();

    // Daily totals
    private final Map<UUID, Double> dailyDamageTakenPoints = new HashMap<>();
    /**
     * Per-day counterparts of the run totals, emptied by clearDailyStats without touching the run
     * maps.
     */
    private final Map<UUID, Double> dailyHeartsRestoredPoints = new HashMap<>();

    // Players recorded for the current run
    private final Set<UUID> activePlayers = new HashSet<>();

    // Streak / win tracking
    private int noDamageStreakDays = 0;
    /**
     * Advanced by onDayEnded and reset by registerDamageToday; both are persisted by save.
     */
    private boolean tookDamageToday = false;

    // ---------------------------
    // Damage buckets (unrounded)
    // ---------------------------
    private final Map<String, Double> damageBucketPoints = new HashMap<>();

    public GameState(NakedAndBoundPlugin plugin) {
        this.plugin = plugin;
    }

    // ---------------------------
    // Loading / Saving
    // ---------------------------
    public void load(YamlConfiguration data, FileConfiguration config) {
        // This config value is only the default for the stored "max-health-points" read further
        // down, which replaces it whenever the data has that key.
        this.maxHealthPoints = config.getDouble("max-health-points", 40.0);

        // The stored name is uppercased with the ROOT locale, so "running" becomes RUNNING; any
        // name that matches no Phase falls back to STOPPED.
        String p = data.getString("phase", Phase.STOPPED.name());
        try {
            this.phase = Phase.valueOf(p.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            this.phase = Phase.STOPPED;
        }

        this.day = data.getInt("day", 0);

        // The presence of features.distance chooses the per-flag format. Otherwise the game-mode
        // string turns on just the matching flag, and "default" or any unknown value turns on
        // none; in that branch flags it does not name keep whatever value this object already had.
        if (data.contains("features.distance")) {
            this.distanceEnabled = data.getBoolean("features.distance", false);
            this.wildcardEnabled = data.getBoolean("features.wildcard", false);
            this.survivalEnabled = data.getBoolean("features.survival", false);
            this.decayEnabled = data.getBoolean("features.decay", false);
        } else {
            // Fall back to the single game-mode key
            String modeRaw = data.getString("game-mode", "default");
            if (modeRaw != null) {
                // Trimming and uppercasing let " decay " match DECAY.
                String mode = modeRaw.trim().toUpperCase(java.util.Locale.ROOT);
                switch (mode) {
                    case "DISTANCE":
                        this.distanceEnabled = true;
                        break;
                    case "WILDCARD":
                        this.wildcardEnabled = true;
                        break;
                    case "SURVIVAL":
                        this.survivalEnabled = true;
                        break;
                    case "DECAY":
                        this.decayEnabled = true;
                        break;
                    default:
                        break;
                }
            }
        }

        double storedMax = data.getDouble("max-health-points", this.maxHealthPoints);
        // A stored max below 1 becomes 1. Missing current health defaults to the max, then is
        // clamped: stored 50 with max 40 loads as 40.
        this.maxHealthPoints = Math.max(1.0, storedMax);
        this.currentHealthPoints = data.getDouble("current-health-points", this.maxHealthPoints);
        this.currentHealthPoints = clamp(this.currentHealthPoints, 0.0, this.maxHealthPoints);

        // Negative stored timestamps are read as 0.
        this.lastFeedbackMs = Math.max(0L, data.getLong("last-feedback-ms", 0L));
        this.frozeThisDay = data.getBoolean("froze-this-day", false);

        this.runStartedAtMs = Math.max(0L, data.getLong("run-started-at-ms", 0L));

        this.startWorldName = data.getString("start-location.world", null);
        this.startX = data.getDouble("start-location.x", 0D);
        this.startY = data.getDouble("start-location.y", 0D);
        this.startZ = data.getDouble("start-location.z", 0D);
        // Yaw and pitch are written as doubles and narrowed back to float here.
        this.startYaw = (float) data.getDouble("start-location.yaw", 0D);
        this.startPitch = (float) data.getDouble("start-location.pitch", 0D);

        // Streak / win persisted
        this.noDamageStreakDays = Math.max(0, data.getInt("no-damage-streak-days", 0));
        this.tookDamageToday = data.getBoolean("took-damage-today", false);

        this.currentTask = data.getString("current-task", null);
        // A blank task is kept as null, so getCurrentTask yields either null or non-blank text.
        if (this.currentTask != null && this.currentTask.trim().isEmpty()) this.currentTask = null;

        // load active players list
        this.activePlayers.clear();
        // The set is cleared first, so this replaces rather than merges; entries that are not
        // valid UUID strings are skipped without error.
        for (String s : data.getStringList("active-players")) {
            try {
                this.activePlayers.add(UUID.fromString(s));
            } catch (Exception ignored) {}
        }

        // load damage buckets (unrounded)
        this.damageBucketPoints.clear();
        // Each stored key is normalized again and values of zero or less are dropped. If two raw
        // keys normalize to the same bucket, the one read last replaces the other.
        if (data.isConfigurationSection("damage-buckets")) {
            ConfigurationSection sec = data.getConfigurationSection("damage-buckets");
            if (sec != null) {
                for (String key : sec.getKeys(false)) {
                    if (key == null) continue;
                    String k = normalizeBucketKey(key);
                    double v = sec.getDouble(key, 0.0D);
                    if (v > 0.0D) this.damageBucketPoints.put(k, v);
                }
            }
        }
    }

    public void save(YamlConfiguration data) {
        data.set("phase", this.phase.name());
        data.set("day", this.day);

        data.set("features.distance", this.distanceEnabled);
        data.set("features.wildcard", this.wildcardEnabled);
        data.set("features.survival", this.survivalEnabled);
        data.set("features.decay", this.decayEnabled);
        // Removing game-mode makes the next load take the per-feature branch.
        data.set("game-mode", null);

        data.set("max-health-points", this.maxHealthPoints);
        data.set("current-health-points", this.currentHealthPoints);
        data.set("last-feedback-ms", this.lastFeedbackMs);
        data.set("froze-this-day", this.frozeThisDay);

        data.set("current-task", this.currentTask);

        data.set("run-started-at-ms", this.runStartedAtMs);

        // With no start world the whole start-location section is removed rather than left with
        // stale coordinates.
        if (this.startWorldName != null) {
            data.set("start-location.world", this.startWorldName);
            data.set("start-location.x", this.startX);
            data.set("start-location.y", this.startY);
            data.set("start-location.z", this.startZ);
            data.set("start-location.yaw", (double) this.startYaw);
            data.set("start-location.pitch", (double) this.startPitch);
        } else {
            data.set("start-location", null);
        }

        // save active players list
        List<String> list = new ArrayList<>();
        // UUIDs are written as strings in the set's iteration order.
        for (UUID id : this.activePlayers) list.add(id.toString());
        data.set("active-players", list);

        // Streak / win persisted
        data.set("no-damage-streak-days", this.noDamageStreakDays);
        data.set("took-damage-today", this.tookDamageToday);

        // save damage buckets (unrounded)
        // Clear old section so it doesn't keep stale keys
        if (this.damageBucketPoints.isEmpty()) {
            data.set("damage-buckets", null);
        } else {
            // Setting the section to null first removes buckets that no longer exist in memory
            // before the current ones are written under their normalized keys; non-positive values
            // are not written.
            data.set("damage-buckets", null);
            for (Map.Entry<String, Double> e : this.damageBucketPoints.entrySet()) {
                String k = normalizeBucketKey(e.getKey());
                double v = (e.getValue() == null) ? 0.0D : e.getValue();
                if (v > 0.0D) data.set("damage-buckets." + k, v);
            }
        }
    }

    // ---------------------------
    // Phase / modes / life
    // ---------------------------
    public Phase getPhase() { return phase; }
    /**
     * A null phase is stored as STOPPED.
     */
    public void setPhase(Phase phase) { this.phase = (phase == null) ? Phase.STOPPED : phase; }

    public boolean isRunning() { return phase == Phase.RUNNING; }
    public boolean isFrozen() { return phase == Phase.FROZEN_DAY_END || phase == Phase.PAUSED; }
    public boolean isFailed() { return phase == Phase.FAILED; }
    public boolean isActive() { return phase != Phase.STOPPED; }

    public int getDay() { return day; }
    public void setDay(int day) { this.day = Math.max(0, day); }

    /**
     * A negative day is treated as 0 before adding, so -3 becomes 1.
     */
    public void incrementDay() { this.day = Math.max(0, this.day) + 1; }

    public double getMaxHealthPoints() { return maxHealthPoints; }
    /**
     * Lowering the max pulls current health down with it: current 30 with a new max of 20 leaves
     * current at 20. A max below 1 is raised to 1.
     */
    public void setMaxHealthPoints(double maxHealthPoints) {
        this.maxHealthPoints = Math.max(1.0, maxHealthPoints);
        this.currentHealthPoints = clamp(this.currentHealthPoints, 0.0, this.maxHealthPoints);
    }

    public double getCurrentHealthPoints() { return currentHealthPoints; }
    public void setCurrentHealthPoints(double currentHealthPoints) {
        // The floor here is 0, while HealthSync applies a floor of 1 before calling this.
        this.currentHealthPoints = clamp(currentHealthPoints, 0.0, this.maxHealthPoints);
    }

    public boolean isInternalHealthUpdate() { return internalHealthUpdate; }
    /**
     * HealthSync raises this flag around its own health writes and lowers it in finally blocks, so
     * its value shows whether such a write is under way.
     */
    public void setInternalHealthUpdate(boolean internalHealthUpdate) { this.internalHealthUpdate = internalHealthUpdate; }

    public long getLastFeedbackMs() { return lastFeedbackMs; }
    public void setLastFeedbackMs(long lastFeedbackMs) { this.lastFeedbackMs = Math.max(0L, lastFeedbackMs); }

    public boolean hasFrozeThisDay() { return frozeThisDay; }
    public void setFrozeThisDay(boolean frozeThisDay) { this.frozeThisDay = frozeThisDay; }

    public long getRunStartedAtMs() { return runStartedAtMs; }
    public void setRunStartedAtMs(long ms) { this.runStartedAtMs = Math.max(0L, ms); }

    public boolean isDistanceEnabled() { return distanceEnabled; }
    public void setDistanceEnabled(boolean enabled) { this.distanceEnabled = enabled; }

    public boolean isWildcardEnabled() { return wildcardEnabled; }
    public void setWildcardEnabled(boolean enabled) { this.wildcardEnabled = enabled; }

    public boolean isSurvivalEnabled() { return survivalEnabled; }
    public void setSurvivalEnabled(boolean enabled) { this.survivalEnabled = enabled; }

    public boolean isDecayEnabled() { return decayEnabled; }
    public void setDecayEnabled(boolean enabled) { this.decayEnabled = enabled; }

    // ---------------------------
    // Run totals
    // ---------------------------
    public double getDamageTakenPoints(UUID id) { return damageTakenPoints.getOrDefault(id, 0.0D); }
    public void addDamageTakenPoints(UUID id, double points) {
        if (id == null) return;
        if (points <= 0.0D) return;
        damageTakenPoints.put(id, getDamageTakenPoints(id) + points);
    }
    /**
     * Clears the run hearts-restored totals as well as the run damage totals.
     */
    public void clearDamageTaken() { damageTakenPoints.clear(); heartsRestoredPoints.clear(); }

    /**
     * Replaces the contents; a null map leaves the totals empty, and null keys and null or
     * non-positive values are dropped.
     */
    public void setDamageTaken(Map<UUID, Double> map) {
        damageTakenPoints.clear();
        if (map == null) return;
        for (Map.Entry<UUID, Double> e : map.entrySet()) {
            if (e.getKey() == null) continue;
            double v = (e.getValue() == null) ? 0.0D : e.getValue();
            if (v > 0.0D) damageTakenPoints.put(e.getKey(), v);
        }
    }

    /**
     * Returns a copy, so changes to it do not reach this object.
     */
    public Map<UUID, Double> getDamageTakenSnapshot() { return new HashMap<>(damageTakenPoints); }

    /**
     * Caps at max, then raises to min: clamp(50, 0, 40) gives 40 and clamp(-2, 0, 40) gives 0.
     */
    public static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }

    // ---------------------------
    // Daily totals
    // ---------------------------
    public double getDailyDamageTakenPoints(UUID id) { return dailyDamageTakenPoints.getOrDefault(id, 0.0D); }
    /**
     * Same rules as the run add methods: null ids and non-positive amounts are ignored.
     */
    public void addDailyDamageTakenPoints(UUID id, double points) {
        if (id == null) return;
        if (points <= 0.0D) return;
        dailyDamageTakenPoints.put(id, getDailyDamageTakenPoints(id) + points);
    }

    public double getDailyHeartsRestoredPoints(UUID id) { return dailyHeartsRestoredPoints.getOrDefault(id, 0.0D); }
    public void addDailyHeartsRestoredPoints(UUID id, double points) {
        if (id == null) return;
        if (points <= 0.0D) return;
        dailyHeartsRestoredPoints.put(id, getDailyHeartsRestoredPoints(id) + points);
    }

    /**
     * Leaves the run totals untouched.
     */
    public void clearDailyStats() {
        dailyDamageTakenPoints.clear();
        dailyHeartsRestoredPoints.clear();
    }

    public Map<UUID, Double> getDailyDamageTakenSnapshot() { return new HashMap<>(dailyDamageTakenPoints); }
    public Map<UUID, Double> getDailyHeartsRestoredSnapshot() { return new HashMap<>(dailyHeartsRestoredPoints); }

    // ---------------------------
    // Hearts restored totals
    // ---------------------------
    public double getHeartsRestoredPoints(UUID id) { return heartsRestoredPoints.getOrDefault(id, 0.0D); }
    public void addHeartsRestoredPoints(UUID id, double points) {
        if (id == null) return;
        if (points <= 0.0D) return;
        heartsRestoredPoints.put(id, getHeartsRestoredPoints(id) + points);
    }

    /**
     * Same filtering as setDamageTaken: null keys and null or non-positive values are dropped.
     */
    public void setHeartsRestored(Map<UUID, Double> map) {
        heartsRestoredPoints.clear();
        if (map == null) return;
        for (Map.Entry<UUID, Double> e : map.entrySet()) {
            if (e.getKey() == null) continue;
            double v = (e.getValue() == null) ? 0.0D : e.getValue();
            if (v > 0.0D) heartsRestoredPoints.put(e.getKey(), v);
        }
    }

    public Map<UUID, Double> getHeartsRestoredSnapshot() { return new HashMap<>(heartsRestoredPoints); }

    // ---------------------------
    // Day Objective
    // ---------------------------
    public String getCurrentTask() { return currentTask; }
    /**
     * Blankness is tested on the trimmed text, but the untrimmed original is what is stored, so "
     * find iron " keeps its spaces; blank or null input clears the task.
     */
    public void setCurrentTask(String task) {
        if (task != null) {
            String t = task.trim();
            this.currentTask = t.isEmpty() ? null : task;
            return;
        }
        this.currentTask = null;
    }
    public void clearCurrentTask() { this.currentTask = null; }

    // ---------------------------
    // Manual freeze
    // ---------------------------

    private boolean manualFreeze = false;

    /**
     * save does not write this flag, so a new GameState starts with it false.
     */
    public boolean isManualFreeze() { return manualFreeze; }
    public void setManualFreeze(boolean manual) { this.manualFreeze = manual; }


    public Set<UUID> getActivePlayersSnapshot() {
        return new HashSet<>(activePlayers);
    }

    public boolean isPlayerRecorded(UUID id) {
        return id != null && activePlayers.contains(id);
    }

    /**
     * The ids are copied into the set, so later changes to the argument do not affect it; null
     * leaves it empty.
     */
    public void setActivePlayers(Set<UUID> ids) {
        activePlayers.clear();
        if (ids == null) return;
        activePlayers.addAll(ids);
    }

    public void clearActivePlayers() {
        activePlayers.clear();
    }

    // ---------------------------
    // Damage buckets (unrounded internally)
    // ---------------------------
    public double getDamageBucketPoints(String key) {
        // Lookups normalize the key, so "Fall Damage" and "fall_damage" read the same bucket.
        String k = normalizeBucketKey(key);
        return damageBucketPoints.getOrDefault(k, 0.0D);
    }

    /**
     * Amounts of zero or less are ignored; a null or blank key accumulates under "other".
     */
    public void addDamageBucketPoints(String key, double points) {
        if (points <= 0.0D) return;
        String k = normalizeBucketKey(key);
        damageBucketPoints.put(k, getDamageBucketPoints(k) + points);
    }

    public void clearDamageBuckets() {
        damageBucketPoints.clear();
    }

    public Map<String, Double> getDamageBucketsSnapshot() {
        return new HashMap<>(damageBucketPoints);
    }

    /**
     * Trims, lowercases, turns spaces into underscores and then removes everything except a-z,
     * 0-9, underscore and hyphen, so " Fire Tick! " becomes "fire_tick". Dots are removed too,
     * which keeps the key from being read as a nested path in "damage-buckets." + k. Input that
     * ends up empty, such as "!!!", maps to "other".
     */
    private static String normalizeBucketKey(String key) {
        if (key == null) return "other";
        String k = key.trim().toLowerCase(java.util.Locale.ROOT);
        if (k.isEmpty()) return "other";
        // keep it safe for YAML paths
        k = k.replace(' ', '_');
        k = k.replaceAll("[^a-z0-9_\\-]", "");
        return k.isEmpty() ? "other" : k;
    }

    // ---------------------------
    // Streak / winners
    // ---------------------------
    public int getNoDamageStreakDays() { return Math.max(0, noDamageStreakDays); }
    public void setNoDamageStreakDays(int days) { this.noDamageStreakDays = Math.max(0, days); }

    public boolean hasTookDamageToday() { return tookDamageToday; }
    public void setTookDamageToday(boolean tookDamageToday) { this.tookDamageToday = tookDamageToday; }

    /**
     * Returns true only for the first damage of the day, zeroing the streak at once; later calls
     * that day return false and change nothing.
     */
    public boolean registerDamageToday() {
        if (tookDamageToday) return false;
        tookDamageToday = true;
        noDamageStreakDays = 0;
        return true;
    }

    /**
     * A damage-free day extends the streak (2 becomes 3) and a damaged day resets it to 0; the
     * flag is then cleared for the next day.
     */
    public void onDayEnded() {
        if (!tookDamageToday) {
            noDamageStreakDays = Math.max(0, noDamageStreakDays) + 1;
        } else {
            noDamageStreakDays = 0;
        }
        tookDamageToday = false;
    }

    // ---------------------------
    // Start Location
    // ---------------------------
    public void setStartLocation(Location loc) {
        // A null location, or one without a world, clears any stored start rather than keeping the
        // old one.
        if (loc == null || loc.getWorld() == null) {
            clearStartLocation();
            return;
        }
        // The world is stored by name, which lets save and load carry it as plain text.
        this.startWorldName = loc.getWorld().getName();
        this.startX = loc.getX();
        this.startY = loc.getY();
        this.startZ = loc.getZ();
        this.startYaw = loc.getYaw();
        this.startPitch = loc.getPitch();
    }

    /**
     * Returns null when no name is stored or Bukkit.getWorld finds no loaded world of that name;
     * each call builds a new Location.
     */
    public Location getStartLocation() {
    if (startWorldName == null) return null;
    World w = Bukkit.getWorld(startWorldName);
    if (w == null) return null;
    return new Location(w, startX, startY, startZ, startYaw, startPitch);
}

public void clearStartLocation() {
        this.startWorldName = null;
        this.startX = 0.0D;
        this.startY = 0.0D;
        this.startZ = 0.0D;
        this.startYaw = 0.0F;
        this.startPitch = 0.0F;
    }

    /**
     * Only checks the stored name, so it can be true while getStartLocation returns null because
     * the world is not loaded.
     */
    public boolean hasStartLocation() {
        return startWorldName != null;
    }

    /**
     * Unlike onDayEnded, this zeroes the streak without crediting the current day.
     */
    public void resetNoDamageStreak() {
        this.noDamageStreakDays = 0;
        this.tookDamageToday = false;
    }
}
