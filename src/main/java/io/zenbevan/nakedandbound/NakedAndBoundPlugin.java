/*
 * Runs the plugin's startup and shutdown: it migrates config.yml, loads tasks.yml and data.yml,
 * restores the saved game state, then builds the shared services and registers listeners, the
 * command and mode controllers that all receive the same GameState. On startup it re-enables mode
 * effects, tick freeze and day polling according to the restored phase and flags, so a restart
 * resumes a game in progress. On shutdown, and whenever saveState is called, it writes game,
 * damage, bonus-heart and Wildcard data back into a single data.yml. It also offers helpers to
 * reset survival players and clear dropped items when a game starts.
 */
package io.zenbevan.nakedandbound;

import io.zenbevan.nakedandbound.modes.DecayModeController;
import io.zenbevan.nakedandbound.modes.DistanceModeController;
import io.zenbevan.nakedandbound.modes.SurvivalModeController;
import io.zenbevan.nakedandbound.modes.WildcardController;
import io.zenbevan.nakedandbound.modes.WildcardListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/**
 * Holds the loaded YAML documents and the single instances of every controller, and hands them out
 * to the rest of the plugin through getters.
 */
public final class NakedAndBoundPlugin extends JavaPlugin {

    /**
     * data.yml holds runtime game data; every save section is written into this one document and
     * flushed to disk together.
     */
    private File dataFile;
    private YamlConfiguration data;
    
    // Config version tracking
    private static final int CURRENT_CONFIG_VERSION = 3;
    
    // Tasks config (separate from main config)
    private File tasksFile;
    private YamlConfiguration tasksConfig;

    /**
     * These are built in onEnable and shared with the listeners and controllers; they remain null
     * until then.
     */
    private GameState state;
    private HealthSync healthSync;
    private FreezeController freezeController;
    private BossBarManager bossBarManager;
    private DayPoller dayPoller;
    private GameplayListener gameplayListener;
    private DistanceModeController distanceModeController;
    private WildcardController wildcardController;
    private SurvivalModeController survivalModeController;
    private DecayModeController decayModeController;
    private GameSetupGUI gameSetupGUI;

    @Override
    public void onEnable() {
        // Config migration - must happen BEFORE saveDefaultConfig()
        migrateConfigIfNeeded();

        // Ensure config defaults are present
        saveDefaultConfig();
        
        // Load tasks config (separate file)
        loadTasksConfig();

        // data.yml
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
            // Copies the bundled data.yml only when none exists, so saved progress is never
            // overwritten.
            saveResource("data.yml", false);
        }
        data = YamlConfiguration.loadConfiguration(dataFile);

        // Game state
        state = new GameState(this);
        // State must exist before the two loaders below, which push their maps into it.
        state.load(data, getConfig());

        // Load damage tracking if present
        loadDamageTaken();
        // Load bonus hearts tracking
        loadHeartsRestored();

        // bStats metrics
        int pluginId = 28780;
        new Metrics(this, pluginId);

        // Services / controllers
        healthSync = new HealthSync(this, state);
        freezeController = new FreezeController();
        bossBarManager = new BossBarManager(this, state);
        dayPoller = new DayPoller(this, state);
        // Created before the command and the Distance and Survival controllers because each of
        // them is given this same instance.
        gameplayListener = new GameplayListener(this, state, healthSync, bossBarManager, freezeController, dayPoller);

        // Listeners
        Bukkit.getPluginManager().registerEvents(new JoinGateListener(this, state), this);
        Bukkit.getPluginManager().registerEvents(new MotdListener(this, state), this);
        Bukkit.getPluginManager().registerEvents(gameplayListener, this);
        
        // Initialize GUI system
        gameSetupGUI = new GameSetupGUI(this, state);
        Bukkit.getPluginManager().registerEvents(gameSetupGUI, this);

        // Command
        PluginCommand cmd = getCommand("naked");
        if (cmd != null) {
            NakedCommand executor = new NakedCommand(this, state, healthSync, freezeController, bossBarManager, dayPoller, gameplayListener);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        // Distance Mode controller (separate listener)
        distanceModeController = new DistanceModeController(this, state, freezeController, gameplayListener);
        Bukkit.getPluginManager().registerEvents(distanceModeController, this);
        distanceModeController.start();

        // Wildcard Mode controller
        wildcardController = new WildcardController(this);
        // Saved Wildcard state has to be loaded before restoreEffectsAfterRestart can reapply it.
        wildcardController.loadState(data);
        // Register Wildcard listener
        Bukkit.getPluginManager().registerEvents(new WildcardListener(this, wildcardController), this);
        // Restore Wildcard effects if game was active
        if (state.isActive() && state.isWildcardEnabled()) {
            wildcardController.restoreEffectsAfterRestart();
            getLogger().info("Restored Wildcard Mode (game was active)");
        }

        // Survival Mode controller
        survivalModeController = new SurvivalModeController(this, state, gameplayListener);
        
        // Decay Mode controller
        decayModeController = new DecayModeController(this, state);
        
        // Restore Survival and Decay if game was active
        if (state.isActive()) {
            // Survival and Decay are only re-enabled when the restored game is active, mirroring
            // how their flags were saved.
            if (state.isSurvivalEnabled()) {
                survivalModeController.enable();
                getLogger().info("Re-enabled Survival Mode (game was active)");
            }
            if (state.isDecayEnabled()) {
                decayModeController.enable();
                getLogger().info("Re-enabled Decay Mode (game was active)");
            }
        }

        // Apply freeze if needed
        if (state.getPhase() == GameState.Phase.FROZEN_DAY_END
                || state.getPhase() == GameState.Phase.PAUSED
                || state.getPhase() == GameState.Phase.FAILED) {
            try {
                // Any of these three phases means the server must come back frozen; if freezing
                // throws, the error is logged and startup carries on unfrozen.
                freezeController.applyFreeze(true);
            } catch (Throwable t) {
                getLogger().warning("Tick freeze failed (Paper required): " + t.getMessage());
            }
        }

        // Start sync/poll tasks
        healthSync.syncAllNow();
        bossBarManager.start();

        // Start day polling only when running
        if (state.getPhase() == GameState.Phase.RUNNING) {
            // Day polling and the freeze watcher only run in the RUNNING phase; other phases start
            // them later through the command or listeners.
            dayPoller.start();
            gameplayListener.startFreezeWatcher();
        }
    }

    @Override
    public void onDisable() {
        // State is written first, before the controllers are stopped and disabled.
        saveState();
        // Each controller is null-checked because onEnable may have stopped before creating it.
        if (bossBarManager != null) bossBarManager.stop();
        if (dayPoller != null) dayPoller.stop();
        if (distanceModeController != null) distanceModeController.stop();
        if (wildcardController != null) wildcardController.stop();
        if (survivalModeController != null) survivalModeController.disable();
        if (decayModeController != null) decayModeController.disable();
    }

    public void saveState() {
        // Each section is set into the in-memory document first, and the whole file is written
        // once at the end.
        state.save(data);
        // Persist damage tracking
        saveDamageTaken();
        // Persist bonus hearts tracking
        saveHeartsRestored();
        // Persist Wildcard state
        if (wildcardController != null) {
            wildcardController.saveState(data);
        }
        try {
            // A failed write is only logged, so callers never see the IOException and the previous
            // file contents remain.
            data.save(dataFile);
        } catch (IOException e) {
            getLogger().warning("Failed to save data.yml: " + e.getMessage());
        }
    }

    private void saveDamageTaken() {
        // Clearing the section drops stale players; for example a snapshot of {A=4.0, B=0.0}
        // leaves only damage-taken.A: 4.0, so B's old entry disappears.
        data.set("damage-taken", null);
        for (Map.Entry<UUID, Double> e : state.getDamageTakenSnapshot().entrySet()) {
            if (e.getValue() != null && e.getValue() > 0.0) {
                data.set("damage-taken." + e.getKey(), e.getValue());
            }
        }
    }

    private void loadDamageTaken() {
        // No section means there is nothing to restore, and the state keeps its existing damage
        // map.
        ConfigurationSection sec = data.getConfigurationSection("damage-taken");
        if (sec == null) return;
        Map<UUID, Double> map = new HashMap<>();
        for (String key : sec.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped silently, and values of zero or below are
            // dropped, so only positive damage is restored.
            try {
                UUID id = UUID.fromString(key);
                double points = sec.getDouble(key, 0.0);
                if (points > 0.0) map.put(id, points);
            } catch (Exception ignored) {}
        }
        state.setDamageTaken(map);
    }

    private void saveHeartsRestored() {
        // Same rule as damage: the section is rebuilt from scratch and only positive values are
        // kept.
        data.set("hearts-restored", null);
        for (Map.Entry<UUID, Double> e : state.getHeartsRestoredSnapshot().entrySet()) {
            if (e.getValue() != null && e.getValue() > 0.0) {
                data.set("hearts-restored." + e.getKey(), e.getValue());
            }
        }
    }

    private void loadHeartsRestored() {
        // Mirrors loadDamageTaken for the hearts-restored section, with the same rules on bad keys
        // and non-positive values.
        ConfigurationSection sec = data.getConfigurationSection("hearts-restored");
        if (sec == null) return;
        Map<UUID, Double> map = new HashMap<>();
        for (String key : sec.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                double points = sec.getDouble(key, 0.0);
                if (points > 0.0) map.put(id, points);
            } catch (Exception ignored) {}
        }
        state.setHeartsRestored(map);
    }

    public GameState getGameState() {
        return state;
    }

    public WildcardController getWildcardController() {
        return wildcardController;
    }

    public SurvivalModeController getSurvivalModeController() {
        return survivalModeController;
    }

    public DecayModeController getDecayModeController() {
        return decayModeController;
    }

    /** Primary world helper. */
    public World primaryWorld() {
        // The primary world is the first loaded world; the result is null if no world is loaded.
        List<World> worlds = Bukkit.getWorlds();
        return worlds.isEmpty() ? null : worlds.get(0);
    }

    public void setAllWorldTimes(long time) {
        // Applies to every loaded world, not just the primary one.
        for (World w : Bukkit.getWorlds()) {
            w.setTime(time);
        }
    }

    public void resetGameStateForStart() {
        FileConfiguration cfg = getConfig();
        // The whole reset is opt-in and stays off unless the config enables it; each sub-option
        // below defaults to true once it is enabled.
        if (!cfg.getBoolean("reset-on-start.enabled", false)) return;

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only survival-mode players are reset, so creative and spectator players keep their
            // items and effects.
            if (p.getGameMode() != GameMode.SURVIVAL) continue;

            if (cfg.getBoolean("reset-on-start.players.inventory", true)) {
                p.getInventory().clear();
                // The held cursor stack is cleared too, otherwise an item picked up in an open
                // inventory would survive the reset.
                p.setItemOnCursor(null);
            }
            if (cfg.getBoolean("reset-on-start.players.armor", true)) {
                p.getInventory().setArmorContents(null);
            }
            if (cfg.getBoolean("reset-on-start.players.offhand", true)) {
                p.getInventory().setItemInOffHand(null);
            }
            if (cfg.getBoolean("reset-on-start.players.xp", true)) {
                // Clears total XP, level and the progress bar, since each is tracked separately.
                p.setTotalExperience(0);
                p.setLevel(0);
                p.setExp(0f);
            }
            if (cfg.getBoolean("reset-on-start.players.food", true)) {
                // 20 is the full food bar; saturation is filled to 20 and exhaustion zeroed so
                // hunger starts fresh.
                p.setFoodLevel(20);
                p.setSaturation(20f);
                p.setExhaustion(0f);
            }
            if (cfg.getBoolean("reset-on-start.players.potion-effects", true)) {
                // Each active effect is removed by its type.
                for (PotionEffect effect : p.getActivePotionEffects()) {
                    p.removePotionEffect(effect.getType());
                }
            }
        }

        if (cfg.getBoolean("reset-on-start.clear-ground-items", true)) {
            List<String> allowedWorlds = cfg.getStringList("reset-on-start.worlds");
            for (World w : Bukkit.getWorlds()) {
                // An empty worlds list means every world is cleared; with worlds [world], for
                // example, world_nether is skipped.
                if (!allowedWorlds.isEmpty() && !allowedWorlds.contains(w.getName())) continue;
                for (Entity e : w.getEntities()) {
                    // Only dropped item entities are removed; mobs and other entities are left
                    // alone.
                    if (e instanceof Item) {
                        e.remove();
                    }
                }
            }
        }
    }

    /**
     * Auto-migrate config.yml when plugin updates.
     * Preserves user settings and removes obsolete keys.
     */
    private void migrateConfigIfNeeded() {
        File configFile = new File(getDataFolder(), "config.yml");
        
        // Fresh install - no migration needed
        if (!configFile.exists()) {
            getLogger().info("No existing config found - will create fresh config.yml");
            return;
        }
        
        // Load user's existing config
        YamlConfiguration userConfig = YamlConfiguration.loadConfiguration(configFile);
        // A config with no version key reads as 0, so configs from before versioning are always
        // migrated.
        int userVersion = userConfig.getInt("config-version", 0);
        
        // Already up to date
        if (userVersion == CURRENT_CONFIG_VERSION) {
            getLogger().info("Config is up to date (v" + CURRENT_CONFIG_VERSION + ")");
            return;
        }
        
        // Future version (downgrade scenario)
        if (userVersion > CURRENT_CONFIG_VERSION) {
            getLogger().warning("Config version mismatch! Server has v" + userVersion + 
                " but plugin expects v" + CURRENT_CONFIG_VERSION);
            getLogger().warning("This may happen if you downgraded the plugin. Config will NOT be modified.");
            return;
        }

        getLogger().info("╔═══════════════════════════════════════════════════════════╗");
        getLogger().info("║ Config Migration: v" + userVersion + " → v" + CURRENT_CONFIG_VERSION + "                                ║");
        getLogger().info("╚═══════════════════════════════════════════════════════════╝");
        
        // MIGRATE TASKS: Move old tasks from config.yml to tasks.yml
        if (userConfig.contains("tasks")) {
            // Tasks are moved to their own file first, because the restore loop below drops every
            // tasks. key.
            migrateTasksToFile(userConfig);
        }
        
        // Backup user's current config
        getLogger().info("Backing up user settings...");
        Map<String, Object> userValues = new HashMap<>();
        
        // Deep keys give dotted paths; only leaves are kept so a whole section is never written
        // over the new defaults. For example, reset-on-start.players.xp is kept but reset-on-start
        // is not.
        for (String key : userConfig.getKeys(true)) {
            // Skip sections (only store leaf values)
            if (!userConfig.isConfigurationSection(key)) {
                userValues.put(key, userConfig.get(key));
            }
        }
        
        getLogger().info("Backed up " + userValues.size() + " settings");
        
        // Delete old config
        getLogger().info("Replacing config.yml with new version...");
        // The old file has to go before saveDefaultConfig, which will not overwrite an existing
        // config.yml.
        configFile.delete();
        
        // Save fresh config from jar
        saveDefaultConfig();
        // Reload so getConfig reflects the fresh file from the jar rather than a cached copy.
        reloadConfig();
        
        // Restore user's values
        getLogger().info("Restoring user settings...");
        int restoredCount = 0;
        int skippedCount = 0;
        
        for (Map.Entry<String, Object> entry : userValues.entrySet()) {
            String key = entry.getKey();
            
            // Skip version
            if (key.equals("config-version")) continue;
            
            // Skip tasks section (now in tasks.yml)
            if (key.startsWith("tasks.")) continue;
            
            // Check if this key still exists in new config
            if (getConfig().contains(key)) {
                // Only keys that still exist in the new default config are restored; a key that
                // was renamed keeps its new default and is logged as obsolete.
                getConfig().set(key, entry.getValue());
                restoredCount++;
            } else {
                // Key was removed/renamed - skip it
                getLogger().info("  Skipped obsolete key: " + key);
                skippedCount++;
            }
        }
        
        // Set current version
        getConfig().set("config-version", CURRENT_CONFIG_VERSION);
        // Persists the merged result; without this the restored values would exist only in memory.
        saveConfig();
        
        getLogger().info("Migration complete!");
        getLogger().info("  Restored: " + restoredCount + " settings");
        if (skippedCount > 0) {
            getLogger().info("  Skipped: " + skippedCount + " obsolete settings");
        }
        getLogger().info("╚═══════════════════════════════════════════════════════════╝");
    }
    
    /**
     * Migrate tasks from old config.yml structure to new tasks.yml
     */
    private void migrateTasksToFile(YamlConfiguration oldConfig) {
        // This local file shadows the field, which loadTasksConfig sets later from the same path.
        File tasksFile = new File(getDataFolder(), "tasks.yml");
        
        // Don't overwrite existing tasks.yml
        if (tasksFile.exists()) {
            getLogger().info("tasks.yml already exists, skipping task migration.");
            return;
        }
        
        getLogger().info("Migrating tasks from config.yml to tasks.yml...");
        
        // Create new tasks.yml with old task list
        YamlConfiguration tasksYml = new YamlConfiguration();
        // enabled defaults to true and list to empty when the old config lacks them.
        tasksYml.set("enabled", oldConfig.getBoolean("tasks.enabled", true));
        tasksYml.set("list", oldConfig.getStringList("tasks.list"));
        
        // Save with header
        try {
            tasksYml.options().header(
                "=================================================\n" +
                "Naked & Bound - Tasks\n" +
                "=================================================\n" +
                "A random task is picked when /naked start is run.\n" +
                "Add, remove, or edit tasks as you like!\n" +
                "=================================================");
            tasksYml.save(tasksFile);
            getLogger().info("Tasks migrated successfully!");
        } catch (IOException e) {
            // A failed write is only logged; loadTasksConfig will then copy the bundled tasks.yml
            // instead.
            getLogger().warning("Failed to migrate tasks: " + e.getMessage());
        }
    }
    
    /**
     * Load tasks.yml (separate from main config)
     */
    private void loadTasksConfig() {
        tasksFile = new File(getDataFolder(), "tasks.yml");
        // The bundled tasks.yml is copied only when the file is missing, so a migrated or edited
        // file is kept.
        if (!tasksFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
            saveResource("tasks.yml", false);
        }
        tasksConfig = YamlConfiguration.loadConfiguration(tasksFile);
    }
    
    /**
     * Get tasks configuration (from tasks.yml)
     */
    public YamlConfiguration getTasksConfig() {
        return tasksConfig;
    }
    
    /**
     * Reload tasks configuration
     */
    public void reloadTasksConfig() {
        // Does nothing until loadTasksConfig has set the file during onEnable.
        if (tasksFile != null) {
            tasksConfig = YamlConfiguration.loadConfiguration(tasksFile);
        }
    }
    
    /**
     * Get the GUI system
     */
    public GameSetupGUI getGameSetupGUI() {
        // Null until onEnable creates it.
        return gameSetupGUI;
    }
}
