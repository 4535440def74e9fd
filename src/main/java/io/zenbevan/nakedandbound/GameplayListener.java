/*
 * Runs the rules of a shared-health survival game on a Bukkit/Paper server. Each survival player's
 * own health loss becomes whole-point deductions from one shared pool; healing, potions, some
 * crafting and some interactions are blocked, and play freezes at the end of each in-game day.
 * Damage is measured one tick after the hit against a per-player baseline, then passed to
 * queueSharedLoss. That method batches losses for a tick, lets healthSync apply them, and reseeds
 * every survival player's baseline; golden apples feed healing into the same pool. The GameState
 * phase gates most handlers, and a polling watcher starts the end-of-day countdown that freezes
 * play and broadcasts a recap.
 */
package io.zenbevan.nakedandbound;

import io.zenbevan.nakedandbound.modes.WildcardController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Every scheduler call here uses runTask, runTaskLater or runTaskTimer, which run on the main
 * server thread. So the plain maps, counters and flags below are read and written only from that
 * thread by this code.
 */
public final class GameplayListener implements Listener {
    private final NakedAndBoundPlugin plugin;
    private final GameState state;
    private final HealthSync healthSync;
    private final BossBarManager bossBar;
    private final FreezeController freezer;
    private final DayPoller dayPoller;
    /**
     * Guards against a second end-of-day countdown starting while one is active.
     * beginFreezeCountdown sets it; it is cleared when that countdown finishes or aborts, and
     * reset by startFreezeWatcher.
     */
    private boolean freezeCountdownRunning = false;

    /**
     * Whole HP points collected since the last flush. The flush task and
     * resetRuntimeCachesForNewRun set it back to zero.
     */
    private double pendingSharedLoss = 0;
    /**
     * True while a flush task is queued, so many losses in one tick schedule a single task.
     */
    private boolean pendingFlushScheduled = false;
    /**
     * UUIDs whose own loss fed the current batch. The flush uses them to name the victims in the
     * action bar and to spare them the hurt sound and particles.
     */
    private final Set<java.util.UUID> pendingVictims = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Per-player health baseline; loss is this baseline minus current health. It is reseeded after
     * every shared-health change so health pushed by the sync is not read as new damage.
     */
    private final Map<java.util.UUID, Double> lastTrackedHealth = new HashMap<>();
    /**
     * Sub-point remainders carried between hits. Example: two 0.5 hits give buffers 0.5 and then
     * 1.0, so one whole point is charged and 0.0 is kept.
     */
    private final Map<UUID, Double> fractionalDamageBuffer = new HashMap<>();

    /**
     * Looks up an effect by its minecraft: key and returns null if the lookup throws, so loading
     * the class cannot fail here; every use below checks for null.
     */
    private static org.bukkit.potion.PotionEffectType potion(String key) {
        try { return org.bukkit.potion.PotionEffectType.getByKey(org.bukkit.NamespacedKey.minecraft(key)); }
        catch (Throwable ignored) { return null; }
    }
    /**
     * Effects that onConsume strips from a golden-apple eater one tick after eating.
     */
    private static final org.bukkit.potion.PotionEffectType REGEN_EFFECT = potion("regeneration");
    private static final org.bukkit.potion.PotionEffectType RESISTANCE_EFFECT = potion("resistance");
    private static final org.bukkit.potion.PotionEffectType FIRE_RESIST_EFFECT = potion("fire_resistance");
    private static final org.bukkit.potion.PotionEffectType ABSORPTION_EFFECT = potion("absorption");

    public GameplayListener(NakedAndBoundPlugin plugin, GameState state, HealthSync healthSync, BossBarManager bossBar,
            FreezeController freezer, DayPoller dayPoller) {
        this.plugin = plugin;
        this.state = state;
        this.healthSync = healthSync;
        this.bossBar = bossBar;
        this.freezer = freezer;
        this.dayPoller = dayPoller;
    }

    /**
     * Cancels all player damage in any phase other than RUNNING or STOPPED. It has no
     * ignoreCancelled, so it also runs for events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamageProtection(org.bukkit.event.entity.EntityDamageEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Player)) return;
        if (state.getPhase() != GameState.Phase.RUNNING) {
            // cancel player damage while the game is not running
            e.setCancelled(true);
        }
    }

    /**
     * Runs at MONITOR with ignoreCancelled, so only damage that survived the lethal guard and the
     * other handlers is counted. It ignores the event's damage value and compares real health a
     * tick later, so armour, absorption and other plugins' changes are already reflected.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(org.bukkit.event.entity.EntityDamageEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (p.getGameMode() != GameMode.SURVIVAL) return;
        // Health changes made while the shared pool is being pushed to players are not counted as
        // damage.
        if (state.isInternalHealthUpdate()) return;

        final var id = p.getUniqueId();
        // Sets the baseline only when it is missing. If several hits land in one tick, the first
        // task moves the baseline to current health, so later tasks see zero loss and the damage
        // is counted once.
        lastTrackedHealth.putIfAbsent(id, p.getHealth());

        // Deferred one tick because the player's health only reflects the hit after the event has
        // finished.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (state.getPhase() != GameState.Phase.RUNNING) return;
            if (p.getGameMode() != GameMode.SURVIVAL) return;
            if (state.isInternalHealthUpdate()) return;

            double after = p.getHealth();
            double last = lastTrackedHealth.getOrDefault(id, after);
            // Example: baseline 20.0 and health after 17.5 give a loss of 2.5.
            double loss = last - after;

            // Healing or no change gives zero or negative loss; the baseline follows current
            // health so the next loss is measured from there.
            if (loss <= 0) {
                // no net loss
                lastTrackedHealth.put(id, after);
                return;
            }

            // accumulate fractional so 0.5 dmg isn't lost
            double buffer = fractionalDamageBuffer.getOrDefault(id, 0.0) + loss;
            if (buffer >= 1.0) {
                double whole = Math.floor(buffer);
                buffer -= whole;

                // The victim is recorded before queueing so the flush that handles this loss sees
                // them.
                pendingVictims.add(id);
                queueSharedLoss(whole); // batched and applied once next tick
                // Statistics are kept in HP points; the recap halves them to hearts.
                state.addDamageTakenPoints(id, whole);
                state.addDailyDamageTakenPoints(id, whole);

                // Bucket by DamageCause (HP units)
                var bucket = bucketFromCause(e.getCause());
                state.addDamageBucketPoints(bucket, whole);
            }

            // Stored even below 1.0, so remainders survive to the next hit.
            fractionalDamageBuffer.put(id, buffer);
            lastTrackedHealth.put(id, after);
        });
    }

    /**
     * Checks the incoming final damage against the shared pool, not against the player's own
     * health, and cancels any hit that would take the pool to zero or below.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethalDamageGuard(org.bukkit.event.entity.EntityDamageEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (!(e.getEntity() instanceof Player p)) return;

        // if not actively running, block regardless
        if (state.getPhase() != GameState.Phase.RUNNING) {
            // Any phase other than RUNNING blocks player damage here too, before any gamemode
            // check.
            e.setCancelled(true);
            return;
        }

        if (p.getGameMode() != GameMode.SURVIVAL) return;
        if (state.isInternalHealthUpdate()) return;

        // if the incoming damage would zero (or below) we'll cancel it entirely
        double sharedAfter = state.getCurrentHealthPoints() - e.getFinalDamage();
        if (sharedAfter <= 0) {
            e.setCancelled(true); // prevents death
            // The pool is left at 1.0 instead of being lowered to zero, and each survival player's
            // baseline is then reseeded from their current health.
            healthSync.setSharedHealth(1.0);
            for (Player pl : plugin.getServer().getOnlinePlayers()) {
                if (pl.getGameMode() != GameMode.SURVIVAL) continue;
                seedHealthBaseline(pl);
            }
            // triggerMissionFailed returns at once if the phase is already FAILED, so repeated
            // lethal hits trigger it only once.
            triggerMissionFailed();
        }
    }


    /**
     * Adds the loss to the batch and schedules at most one flush per tick. Example: players losing
     * 2 and 3 points in the same tick produce one task that subtracts 5. Non-positive input is
     * ignored.
     */
    private void queueSharedLoss(double hpLoss) {
        if (hpLoss <= 0) return;
        pendingSharedLoss += hpLoss;
        if (pendingFlushScheduled) return;

        pendingFlushScheduled = true;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Cleared first so that a loss queued after this point schedules a new flush instead
            // of being stranded.
            pendingFlushScheduled = false;

            double total = pendingSharedLoss;
            pendingSharedLoss = 0;
            // Copies the victims before clearing so the effects use this batch only.
            var victimsThisTick = new java.util.HashSet<>(pendingVictims);
            pendingVictims.clear();

            if (total <= 0) return;
            // Batched loss is dropped, having already been zeroed, when the phase left RUNNING
            // before the flush.
            if (state.getPhase() != GameState.Phase.RUNNING) return;
            
            // Same lethal test as the guard, applied to the batch. Example: pool 4 and batch 5 set
            // the pool to 1.0 and fail the run.
            double newShared = state.getCurrentHealthPoints() - total;
            if (newShared <= 0) {
                healthSync.setSharedHealth(1.0);
                for (Player pl : plugin.getServer().getOnlinePlayers()) {
                    if (pl.getGameMode() != GameMode.SURVIVAL) continue;
                    seedHealthBaseline(pl);
                }
                triggerMissionFailed();
                return;
            }

            // When registerDamageToday returns true, state is saved immediately; otherwise no save
            // is made here.
            boolean firstDamageToday = state.registerDamageToday();
            if (firstDamageToday) {
                plugin.saveState();
            }
            // Applied as a negative add through healthSync, which pushes the change to players.
            healthSync.addSharedHealth(-total);
            playBoundDamageFxExcluding(victimsThisTick, total);

            // Reseeded after the pool changes so the health the sync writes is not read as a new
            // loss.
            for (Player pl : plugin.getServer().getOnlinePlayers()) {
                if (pl.getGameMode() != GameMode.SURVIVAL) continue;
                seedHealthBaseline(pl);
            }
        });
    }

    /**
     * Shows the shared loss as an action-bar line to every survival player and plays the hurt
     * effects for the non-victims. Cooldown seconds are clamped at zero and converted to ms: 2.0
     * becomes 2000 ms, and a batch inside that window shows nothing, not even the action bar. A
     * cooldown of 0 disables the check.
     */
    private void playBoundDamageFxExcluding(java.util.Set<java.util.UUID> victims, double lossPoints) {
        if (!plugin.getConfig().getBoolean("feedback.enabled", true)) return;

        long cooldownMs = (long) (Math.max(0.0, plugin.getConfig().getDouble("feedback.cooldown-seconds", 2.0)) * 1000.0);
        long now = System.currentTimeMillis();
        if (cooldownMs > 0 && (now - state.getLastFeedbackMs()) < cooldownMs) return;
        // The feedback timestamp lives in GameState and is saved, so the cooldown persists through
        // saved state.
        state.setLastFeedbackMs(now);
        plugin.saveState();

        // Points become hearts: 5 points gives 2.5 and shows "2.5"; 4 points gives "2".
        double hearts = lossPoints / 2.0;
        String heartText = trim1(hearts);

        String who = buildVictimSummary(victims);
        String msg = Text.c("&c\u2764 &f" + who + " &7lost &c" + heartText + " \u2764");

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL) continue;
            p.sendActionBar(msg);
            // Victims already felt their own hit, so only the others get the sound and particles.
            if (!victims.contains(p.getUniqueId())) {
                p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_HURT, 0.35f, 1.0f);
                p.getWorld().spawnParticle(org.bukkit.Particle.DAMAGE_INDICATOR, p.getLocation().add(0, 1, 0), 6, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    /**
     * Examples: one name gives "Ann", two give "Ann & Bo", three give "Ann +2". Null, empty or
     * all-unnamed input gives "Someone". For a set such as a HashSet, which name comes first is
     * not fixed.
     */
    private String buildVictimSummary(java.util.Set<java.util.UUID> victimIds) {
        if (victimIds == null || victimIds.isEmpty()) return "Someone";
        java.util.List<String> names = new java.util.ArrayList<>();
        for (java.util.UUID id : victimIds) {
            var off = Bukkit.getOfflinePlayer(id);
            // Players the server never saw can have a null name; they are left out of the summary.
            if (off != null && off.getName() != null) names.add(off.getName());
        }
        if (names.isEmpty()) return "Someone";
        if (names.size() == 1) return names.get(0);
        if (names.size() == 2) return names.get(0) + " & " + names.get(1);
        return names.get(0) + " +" + (names.size() - 1);
    }

    /**
     * In any paused-type phase, eating food, potions and ominous bottles is blocked. In RUNNING,
     * potions are blocked and golden apples are turned into shared healing; other food is left
     * alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsume(org.bukkit.event.player.PlayerItemConsumeEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (state.getPhase() != GameState.Phase.RUNNING) {
            var item = e.getItem();
            if (item == null) return;
            // Anything that is not edible, a potion or an ominous bottle is left alone even while
            // paused.
            if (!item.getType().isEdible() && item.getType() != org.bukkit.Material.POTION && item.getType() != org.bukkit.Material.OMINOUS_BOTTLE) return;
            e.setCancelled(true);
            Player p = e.getPlayer();
            p.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.cant-eat-while-paused", "&cYou cannot eat while the game is paused.")));
            return;
        }

    // From here on the phase is RUNNING.
    Player eater = e.getPlayer();
    if (eater.getGameMode() != GameMode.SURVIVAL) return;

    var item = e.getItem();
    if (item == null) return;
    var type = item.getType();

    // Ominous bottle: always allow
    if (type == org.bukkit.Material.OMINOUS_BOTTLE) return;

    // Disable brewed potions entirely on consume
    if (type == org.bukkit.Material.POTION) {
        e.setCancelled(true);
        eater.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.potions-disabled", "&cPotions are disabled.")));
        return;
    }

    // Only special-case apples; let other food flow normally
    double healPoints;
    boolean isApple = false;
    // 4 points is 2 hearts and 16 points is 8 hearts; other items return here unchanged.
    if (type == org.bukkit.Material.GOLDEN_APPLE) { healPoints = 4.0; isApple = true; }
    else if (type == org.bukkit.Material.ENCHANTED_GOLDEN_APPLE) { healPoints = 16.0; isApple = true; }
    else return;

    // Apple overheal gate BEFORE vanilla effects apply
    double missing = state.getMaxHealthPoints() - state.getCurrentHealthPoints();
    if (isApple && missing + 1e-6 < healPoints) {
        e.setCancelled(true);
        String msg = plugin.getConfig().getString(
            "messages.apple-would-waste",
            "&cYou can't eat that right now \u2014 you'd waste healing."
        );
        eater.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(msg));
        try { eater.playSound(eater.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f); } catch (Throwable ignored) {}
        return;
    }

    // NEXT TICK: strip effects + add shared HP + broadcast + resync
    plugin.getServer().getScheduler().runTask(plugin, () -> {
        if (state.getPhase() != GameState.Phase.RUNNING) return;

        // Remove the effects the apple applied
        if (REGEN_EFFECT != null) eater.removePotionEffect(REGEN_EFFECT);
        if (ABSORPTION_EFFECT != null) eater.removePotionEffect(ABSORPTION_EFFECT);
        if (RESISTANCE_EFFECT != null) eater.removePotionEffect(RESISTANCE_EFFECT);
        if (FIRE_RESIST_EFFECT != null) eater.removePotionEffect(FIRE_RESIST_EFFECT);
        try { eater.setAbsorptionAmount(0.0); } catch (Throwable ignored) {}

        // Apply shared healing after effects settle
        healthSync.addSharedHealth(healPoints);
        state.addHeartsRestoredPoints(eater.getUniqueId(), healPoints);
        state.addDailyHeartsRestoredPoints(eater.getUniqueId(), healPoints);

        if (plugin.getConfig().getBoolean("feedback.enabled", true)) {
            // Other survival players are told who restored hearts; the eater is skipped.
            String msg = Text.prefix(plugin.getConfig()) + "\u00a7aShared hearts restored \u00a78(\u00a7f" + eater.getName() + "\u00a78)";
            for (Player pl : plugin.getServer().getOnlinePlayers()) {
                if (pl.getGameMode() != GameMode.SURVIVAL) continue;
                if (pl.getUniqueId().equals(eater.getUniqueId())) continue;
                try { pl.playSound(pl.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 0.35f, 1.35f); } catch (Throwable ignored) {}
                try { pl.spawnParticle(org.bukkit.Particle.HAPPY_VILLAGER, pl.getLocation().add(0, 1.6, 0), 3, 0.3, 0.3, 0.3, 0.0); } catch (Throwable ignored) {}
                pl.sendMessage(msg);
            }
        }

        // Saved after the statistics change so the healing totals persist.
        plugin.saveState();

        // Reseeded because the shared heal changes every survival player's health and must not
        // count as negative loss.
        for (Player pl : plugin.getServer().getOnlinePlayers()) {
            if (pl.getGameMode() != GameMode.SURVIVAL) continue;
            seedHealthBaseline(pl);
        }
    });

    }

    /**
     * Called after every shared-health change and on join and gamemode switch. It overwrites the
     * health baseline, and putIfAbsent keeps any fraction already buffered.
     */
    public void seedHealthBaseline(Player p) {
        if (p == null) return;
        lastTrackedHealth.put(p.getUniqueId(), p.getHealth());
        fractionalDamageBuffer.putIfAbsent(p.getUniqueId(), 0.0);
    }

    /**
     * Clears all batching and baseline caches so values from a previous run do not carry into a
     * new run.
     */
    public void resetRuntimeCachesForNewRun() {
        pendingSharedLoss = 0.0;
        pendingFlushScheduled = false;
        pendingVictims.clear();
        lastTrackedHealth.clear();
        fractionalDamageBuffer.clear();
    }

    /**
     * Splash and lingering potions thrown by players are blocked in every phase except STOPPED,
     * whatever the thrower's gamemode.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onThrowSplashPotion(org.bukkit.event.entity.ProjectileLaunchEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.ThrownPotion potion)) return;
        if (!(potion.getShooter() instanceof Player player)) return;

        var item = potion.getItem();
        if (item == null) return;
        var t = item.getType();
        if (t != org.bukkit.Material.SPLASH_POTION && t != org.bukkit.Material.LINGERING_POTION) return;

        // Disable these projectiles entirely
        e.setCancelled(true);
        player.sendMessage(Text.prefix(plugin.getConfig()) +
            Text.c(plugin.getConfig().getString("messages.splash-potions-disabled", "&cYou can't use that")));
    }

    /**
     * Empties the crafting result slot so no golden apple is shown. It is skipped when config
     * allows the craft or the ALLOW_GOLDEN_APPLES wildcard modifier is active. onCraftGoldenApple
     * below cancels the actual craft click.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareGoldenAppleCraft(PrepareItemCraftEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (plugin.getConfig().getBoolean("allow-craft-golden-apples", false)) {
            return;
        }
        if (isWildcardModifierActive(WildcardController.Modifier.ALLOW_GOLDEN_APPLES)) {
            return;
        }
        if (e.getRecipe() == null) return;
        ItemStack result = e.getRecipe().getResult();
        if (result == null || result.getType() == Material.AIR) return;

        if (result.getType() == Material.GOLDEN_APPLE ||
            result.getType() == Material.ENCHANTED_GOLDEN_APPLE) {
            e.getInventory().setResult(new ItemStack(Material.AIR));
        }
    }

    /**
     * The inventory is closed one tick later because closing it inside an inventory click handler
     * is not supported by Bukkit.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCraftGoldenApple(CraftItemEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (plugin.getConfig().getBoolean("allow-craft-golden-apples", false)) {
            return;
        }
        if (isWildcardModifierActive(WildcardController.Modifier.ALLOW_GOLDEN_APPLES)) {
            return;
        }
        ItemStack result = e.getCurrentItem();
        if (result == null || result.getType() == Material.AIR) return;

        if (result.getType() == Material.GOLDEN_APPLE ||
            result.getType() == Material.ENCHANTED_GOLDEN_APPLE) {
            e.setCancelled(true);
            if (e.getWhoClicked() instanceof Player p) {
                p.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(
                    plugin.getConfig().getString("messages.golden-apple-disabled", "&cGolden apples cannot be crafted.")));
                plugin.getServer().getScheduler().runTask(plugin, p::closeInventory);
            }
        }
    }

    /**
     * Right-clicking any block whose material name ends in _BED never starts sleep. Instead it
     * resets the player's TIME_SINCE_REST statistic to 0, in every phase except STOPPED.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBedInteract(org.bukkit.event.player.PlayerInteractEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null) return;
        Material type = e.getClickedBlock().getType();
        if (!type.name().endsWith("_BED")) return;
        e.setCancelled(true);
        Player p = e.getPlayer();
        try { p.setStatistic(org.bukkit.Statistic.TIME_SINCE_REST, 0); } catch (Throwable ignored) {}
        p.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.insomnia-reset", "&aYou feel well rested. &7(Insomnia reset)")));
    }

    /**
     * Outside RUNNING, regain is cancelled for every entity, because that check comes before the
     * Player check. In RUNNING, survival players regain health only while the internal-update flag
     * is set.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (state.getPhase() != GameState.Phase.RUNNING) {
            e.setCancelled(true); return;
        }
        if (!(e.getEntity() instanceof Player p)) return;
        if (p.getGameMode() != GameMode.SURVIVAL) return;
        if (state.isInternalHealthUpdate()) return;
        e.setCancelled(true);
    }

    /**
     * In an active game, the shared health is applied to the joining player. The wildcard
     * controller is told after 20 ticks and admins get the resume summary after 30 ticks, each
     * after checking the player is still online. The boss bar and health baseline are set up in
     * every phase.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        if (state.getPhase() != GameState.Phase.STOPPED) {
            healthSync.applyToPlayerIfSurvival(p);
            
            if (state.isWildcardEnabled() && plugin.getWildcardController() != null && 
                state.getPhase() != GameState.Phase.FROZEN_DAY_END) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline()) {
                        plugin.getWildcardController().onPlayerJoin(p, state.getDay());
                    }
                }, 20L);
            }
            
            if ((state.getPhase() == GameState.Phase.PAUSED || state.getPhase() == GameState.Phase.FROZEN_DAY_END)
                    && p.hasPermission("zenbevan.nakedbound.admin")) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline()) {
                        sendResumeSummaryToPlayer(p);
                    }
                }, 30L);
            }
        }
        bossBar.onPlayerJoin(p);
        seedHealthBaseline(p);
    }

    /**
     * Tells an admin who joins a paused or frozen game which day it is and gives a clickable
     * RESUME button that runs /naked resume. Nothing is sent when resume-button.enabled is false.
     */
    private void sendResumeSummaryToPlayer(Player player) {
        boolean enabled = plugin.getConfig().getBoolean("resume-button.enabled", true);
        if (!enabled) {
            return;
        }

        player.sendMessage("");

        player.sendMessage(Component.text("Game is paused on ", NamedTextColor.GRAY)
            .append(Component.text("Day " + state.getDay(), NamedTextColor.YELLOW)));

        if (state.isWildcardEnabled() && state.getPhase() != GameState.Phase.FROZEN_DAY_END) {
            player.sendMessage(Component.text("Wildcard mode is active", NamedTextColor.LIGHT_PURPLE));
        }

        Component resumeButton = Component.text()
            .append(Component.text("[", NamedTextColor.DARK_GRAY))
            .append(Component.text("RESUME", NamedTextColor.GREEN, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("Click to resume the next day", NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand("/naked resume")))
            .append(Component.text("]", NamedTextColor.DARK_GRAY))
            .build();

        player.sendMessage(resumeButton);
        player.sendMessage("");
    }

    /**
     * The event fires before the mode actually changes, so health sync and baseline seeding wait
     * one tick until the player is in survival.
     */
    @EventHandler
    public void onGamemode(PlayerGameModeChangeEvent e) {
        if (e.getNewGameMode() == GameMode.SURVIVAL) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (state.getPhase() != GameState.Phase.STOPPED) {
                    healthSync.applyToPlayerIfSurvival(e.getPlayer());
                    seedHealthBaseline(e.getPlayer());
                }
                bossBar.onGamemodeToSurvival(e.getPlayer());
            });
        }
    }

    /**
     * A manual freeze freezes players in any phase, STOPPED included; otherwise PAUSED,
     * FROZEN_DAY_END and FAILED freeze them.
     */
    private boolean isFrozen() {
        if (state.isManualFreeze()) {
            return true;
        }
        return state.getPhase() == GameState.Phase.PAUSED
            || state.getPhase() == GameState.Phase.FROZEN_DAY_END
            || state.getPhase() == GameState.Phase.FAILED;
    }

    /**
     * Only position changes are undone, so frozen players can still turn their heads.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMoveFreeze(PlayerMoveEvent e) {
        if (!isFrozen()) {
            return;
        }

        var from = e.getFrom();
        if (!e.hasChangedPosition()) {
            return;
        }
        e.setTo(from);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onToggleFlight(org.bukkit.event.player.PlayerToggleFlightEvent e) {
        if (!isFrozen()) {
            return;
        }
        e.setCancelled(true);
    }

    /**
     * Breaking blocks is blocked in every non-RUNNING phase except STOPPED.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (state.getPhase() != GameState.Phase.RUNNING) {
            e.setCancelled(true);
        }
    }

    /**
     * Placing blocks is blocked in every non-RUNNING phase except STOPPED.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (state.getPhase() != GameState.Phase.RUNNING) {
            e.setCancelled(true);
        }
    }

    /**
     * Outside RUNNING, opening containers is blocked. The name checks also cover every shulker box
     * colour and any material whose name ends in FURNACE.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(org.bukkit.event.player.PlayerInteractEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (state.getPhase() == GameState.Phase.RUNNING) return;
        if (e.getClickedBlock() != null) {
            var m = e.getClickedBlock().getType();
            if (m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL ||
                m.name().endsWith("SHULKER_BOX") || m.name().endsWith("FURNACE") ||
                m == Material.HOPPER || m == Material.DISPENSER || m == Material.DROPPER ||
                m == Material.BREWING_STAND) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * This is active only when allow-crafted-armor is false. Armour is recognised by its item meta
     * being ArmorMeta, and only the one piece allowed by the wildcard modifier keeps its result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (plugin.getConfig().getBoolean("allow-crafted-armor", true)) return;
        if (e.getRecipe() == null) return;
        org.bukkit.inventory.ItemStack res = e.getRecipe().getResult();
        if (res == null || res.getType() == Material.AIR) return;
        if (res.getItemMeta() instanceof org.bukkit.inventory.meta.ArmorMeta) {
            if (isWildcardArmorPieceAllowed(res.getType())) {
                return;
            }
            e.getInventory().setResult(new org.bukkit.inventory.ItemStack(Material.AIR));
        }
    }

    /**
     * Cancels the actual craft click for armour the preview check would hide, and closes the
     * inventory a tick later.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCraft(CraftItemEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (plugin.getConfig().getBoolean("allow-crafted-armor", true)) return;
        org.bukkit.inventory.ItemStack res = e.getCurrentItem();
        if (res == null || res.getType() == Material.AIR) return;
        if (res.getItemMeta() instanceof org.bukkit.inventory.meta.ArmorMeta) {
            if (isWildcardArmorPieceAllowed(res.getType())) {
                return;
            }
            e.setCancelled(true);
            if (e.getWhoClicked() instanceof Player p) {
                p.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.armor-disabled")));
                plugin.getServer().getScheduler().runTask(plugin, p::closeInventory);
            }
        }
    }

    /**
     * Handle of the repeating day-end watcher; it is null when no watcher runs.
     */
    @NotNull
    private BukkitTask freezeWatcherTask;

    /**
     * Polls world time every 10 ticks while RUNNING. With the default 3 s countdown (60 ticks),
     * the trigger is 24000 - 60 = 23940, and the 3-2-1 titles end with the freeze at tick 24000,
     * the day boundary. A countdown of 0 makes the trigger 0. The 10-tick window matches the poll
     * period, so a poll lands inside it each day while time advances normally.
     */
    public void startFreezeWatcher() {
        // Any earlier watcher is cancelled first so only one timer runs.
        stopFreezeWatcher();
        freezeCountdownRunning = false;
        freezeWatcherTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (state.getPhase() != GameState.Phase.RUNNING) {
                return;
            }
            if (freezeCountdownRunning) {
                return;
            }
            World w = plugin.primaryWorld();
            if (w == null) {
                return;
            }
            long time = w.getTime();

            int countdownSeconds = plugin.getConfig().getInt("countdowns.freeze-seconds", 3);
            long countdownTicks = countdownSeconds * 20L;

            long triggerTime = (24000L - countdownTicks) % 24000L;
            if (time >= triggerTime && time < triggerTime + 10) {
                beginFreezeCountdown();
            }
        }, 0L, 10L);
    }

    /**
     * Safe to call when no watcher runs; the null check makes repeated calls no-ops.
     */
    public void stopFreezeWatcher() {
        if (freezeWatcherTask != null) {
            freezeWatcherTask.cancel();
            freezeWatcherTask = null;
        }
    }

    /**
     * Enchanting tables can be opened unless allow-enchanting-table is false; then right-clicks on
     * them are cancelled in any non-STOPPED phase.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEnchantTableInteract(org.bukkit.event.player.PlayerInteractEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (plugin.getConfig().getBoolean("allow-enchanting-table", true)) return;
        if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null) return;
        if (e.getClickedBlock().getType() != Material.ENCHANTING_TABLE) return;

        e.setCancelled(true);
        Player p = e.getPlayer();
        p.sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.enchanting-disabled", "&cEnchanting tables are disabled.")));
        try { p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f); } catch (Throwable ignored) {}
    }

    /**
     * While state.isActive() is true, feeding a plain golden apple to any animal is cancelled;
     * enchanted golden apples are not checked here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalFeed(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        if (!state.isActive()) return;
        Player p = e.getPlayer();
        if (!(e.getRightClicked() instanceof org.bukkit.entity.Animals)) return;

        org.bukkit.inventory.ItemStack item = p.getInventory().getItem(e.getHand());
        if (item != null && item.getType() == Material.GOLDEN_APPLE) {
            e.setCancelled(true);
            p.sendMessage(Text.prefix(plugin.getConfig()) + Text.c("&cYou cannot feed golden apples to animals during a game!"));
            try { p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f); } catch (Throwable ignored) {}
        }
    }

    /**
     * Counts down one title per second and then ends the day. Example with 3 seconds: titles show
     * 3, 2 and 1 at 0, 1 and 2 s, and the freeze happens at 3 s. If the phase leaves RUNNING, for
     * instance through a pause, the countdown aborts and the watcher may trigger again.
     */
    private void beginFreezeCountdown() {
        if (freezeCountdownRunning) {
            return;
        }
        freezeCountdownRunning = true;

        // Captured before the phase changes so the titles and recap name the day that is ending.
        final int endingDay = state.getDay();
        int seconds = plugin.getConfig().getInt("countdowns.freeze-seconds", 3);
        if (seconds < 0) seconds = 0;

        final String title = plugin.getConfig().getString("messages.freeze-countdown-title", "&bFreezing");
        final String subtitleTemplate = plugin.getConfig().getString("messages.countdown-subtitle", "&f%seconds%...");

        // Held in a one-element array so the timer lambda can decrement it.
        final int[] remaining = {seconds};
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            if (state.getPhase() != GameState.Phase.RUNNING) {
                task.cancel();
                freezeCountdownRunning = false;
                return;
            }

            int r = remaining[0];
            if (r <= 0) {
                task.cancel();
                freezeCountdownRunning = false;

                // The phase is set first so the freeze handlers act at once. The day-end
                // bookkeeping and save follow before any messages go out.
                state.setPhase(GameState.Phase.FROZEN_DAY_END);
                state.onDayEnded();
                plugin.saveState();

                String endTitle = plugin.getConfig().getString("messages.day-ended-title", "&bFrozen");
                String endSub = plugin.getConfig().getString("messages.day-ended-subtitle", "&fDay %day% has ended")
                        .replace("%day%", Integer.toString(endingDay));
                freezer.titleAll(endTitle, endSub, 10, 70, 20);

                // The recap is broadcast, the day poller stopped, and then the players are frozen.
                broadcastDailyRecap(endingDay);
                dayPoller.stop();

                freezer.applyFreeze(true);
                return;
            }

            String sub = subtitleTemplate.replace("%seconds%", Integer.toString(r));
            freezer.titleAll(title, sub, 0, 25, 5);
            freezer.countdownBeep(r);
            remaining[0] = r - 1;
        }, 0L, 20L);
    }


    /**
     * Lists up to 10 players who have any non-zero total, sorted by overall damage taken, largest
     * first, then the top 3 damage causes with the rest summed as Other. Example: buckets fall 6,
     * fire 4, lava 2 and drowning 1 show Fall -3, Fire -2, Lava -1 and Other -0.5 under "Top 4".
     */
    private void broadcastDailyRecap(int dayJustEnded) {
        Map<UUID, Double> damage = state.getDamageTakenSnapshot();
        Map<UUID, Double> healed = state.getHeartsRestoredSnapshot();
        Map<String, Double> bucketSnap = state.getDamageBucketsSnapshot();
        Map<UUID, Double> dailyDamage = state.getDailyDamageTakenSnapshot();
        Map<UUID, Double> dailyHealed = state.getDailyHeartsRestoredSnapshot();

        // Header
        Bukkit.broadcastMessage("\u00a7b\u00a7lOverall Recap \u00a78(\u00a7fDay " + dayJustEnded + "\u00a78)");
        Bukkit.broadcastMessage("\u00a7b\u00a7rNo damage streak: \u00a7a" + state.getNoDamageStreakDays() + " \u00a77day(s)");

        // Players section
        Set<UUID> allPlayers = new HashSet<>();
        allPlayers.addAll(damage.keySet());
        allPlayers.addAll(healed.keySet());
        allPlayers.addAll(dailyDamage.keySet());
        allPlayers.addAll(dailyHealed.keySet());

        if (!allPlayers.isEmpty()) {
            int topN = 10;
            List<Map.Entry<UUID, Double>> sorted = new ArrayList<>();
            for (UUID id : allPlayers) {
                double dmgPoints = damage.getOrDefault(id, 0.0);
                double healPoints = healed.getOrDefault(id, 0.0);
                double dailyDmgPoints = dailyDamage.getOrDefault(id, 0.0);
                double dailyHealPoints = dailyHealed.getOrDefault(id, 0.0);
                if (dmgPoints > 0 || healPoints > 0 || dailyDmgPoints > 0 || dailyHealPoints > 0) sorted.add(Map.entry(id, dmgPoints));
            }
            if (!sorted.isEmpty()) {
                sorted.sort((a, b) -> Double.compare(b.getValue() == null ? 0 : b.getValue(), a.getValue() == null ? 0 : a.getValue()));
                // Math.max keeps at least one line shown even if topN were set below 1.
                int shown = Math.min(Math.max(1, topN), sorted.size());
                for (int i = 0; i < shown; i++) {
                    var entry = sorted.get(i);
                    UUID id = entry.getKey();
                    double dmgPoints = entry.getValue() == null ? 0 : entry.getValue();
                    double healPoints = healed.getOrDefault(id, 0.0);
                    double dailyDmgPoints = dailyDamage.getOrDefault(id, 0.0);
                    double dailyHealPoints = dailyHealed.getOrDefault(id, 0.0);
                    OfflinePlayer off = Bukkit.getOfflinePlayer(id);
                    // Players with no known name are shown by their UUID string.
                    String name = (off != null && off.getName() != null) ? off.getName() : id.toString();
                    double dmgHearts = dmgPoints / 2.0;
                    double healHearts = healPoints / 2.0;
                    double dailyDmgHearts = dailyDmgPoints / 2.0;
                    double dailyHealHearts = dailyHealPoints / 2.0;
                    
                    // The "today" part is added only when a daily figure is non-zero.
                    boolean hasDaily = dailyDmgPoints > 0 || dailyHealPoints > 0;
                    Bukkit.broadcastMessage("\u00a77" + (i + 1) + ") \u00a7f" + name + " \u00a7c-" +
                            trim1(dmgHearts) + " \u2764 \u00a78/ \u00a7a+" + trim1(healHearts) + " \u2764 \u00a78" +
                            (hasDaily ? "\u00a77 (today: \u00a7c-" + trim1(dailyDmgHearts) + " \u2764\u00a77/ \u00a7a+" + trim1(dailyHealHearts) + " \u2764\u00a77)" : ""));
                }
            }
        }

        // Top damage causes
        if (bucketSnap != null && !bucketSnap.isEmpty()) {
            List<Map.Entry<String, Double>> buckets = new ArrayList<>(bucketSnap.entrySet());
            // Null keys and non-positive totals are removed before sorting so they are neither
            // shown nor counted as Other.
            buckets.removeIf(e -> e.getKey() == null || (e.getValue() == null ? 0 : e.getValue()) <= 0.0);
            buckets.sort((a, b) -> Double.compare(b.getValue() == null ? 0 : b.getValue(), a.getValue() == null ? 0 : a.getValue()));
            if (!buckets.isEmpty()) {
                int maxShow = 3;
                int show = Math.min(maxShow, buckets.size());
                double otherPoints = 0.0;
                // Sums every bucket beyond the first three into Other.
                for (int i = maxShow; i < buckets.size(); i++) otherPoints += (buckets.get(i).getValue() == null ? 0 : buckets.get(i).getValue());
                boolean hasOther = otherPoints > 0.0;
                int headerCount = show + (hasOther ? 1 : 0);
                Bukkit.broadcastMessage("\u00a7b\u00a7lCauses of Damage \u00a78(Top " + headerCount + ")");
                for (int i = 0; i < show; i++) {
                    var be = buckets.get(i);
                    String key = be.getKey();
                    double points = be.getValue() == null ? 0 : be.getValue();
                    double hearts = points / 2.0;
                    // "fall" becomes "Fall"; underscores become spaces before the first letter is
                    // capitalised.
                    String pretty = key.replace('_', ' ');
                    if (!pretty.isEmpty()) {
                        pretty = pretty.substring(0,1).toUpperCase(Locale.ROOT) + pretty.substring(1);
                    }
                    Bukkit.broadcastMessage("\u00a77- \u00a7f" + pretty + "\u00a77: \u00a7c-" + trim1(hearts) + " \u2764");
                }
                if (hasOther) {
                    double hearts = otherPoints / 2.0;
                    Bukkit.broadcastMessage("\u00a77- \u00a7fOther\u00a77: \u00a7c-" + trim1(hearts) + " \u2764");
                }
            }
        }

        // The admin action button follows the recap; which button appears depends on the phase at
        // this moment.
        sendResumeButton();
        Bukkit.broadcastMessage(" ");
    }

    /**
     * Admins get END GAME, which runs /naked endgame, once the run has FAILED, and RESUME, which
     * runs /naked resume, otherwise. triggerMissionFailed sets FAILED before its recap, so a
     * failure shows END GAME.
     */
    private void sendResumeButton() {
        boolean enabled = plugin.getConfig().getBoolean("resume-button.enabled", true);
        if (!enabled) {
            return;
        }

        if (state.getPhase() == GameState.Phase.FAILED) {
            Component endButton = Component.text()
                .append(Component.text("[", NamedTextColor.DARK_GRAY))
                .append(Component.text("END GAME", NamedTextColor.RED, TextDecoration.BOLD)
                    .hoverEvent(HoverEvent.showText(Component.text("Click to end the game", NamedTextColor.GRAY)))
                    .clickEvent(ClickEvent.runCommand("/naked endgame")))
                .append(Component.text("]", NamedTextColor.DARK_GRAY))
                .build();

            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.hasPermission("zenbevan.nakedbound.admin")) {
                    player.sendMessage("");
                    player.sendMessage(endButton);
                }
            }
        } else {
            Component resumeButton = Component.text()
                .append(Component.text("[", NamedTextColor.DARK_GRAY))
                .append(Component.text("RESUME", NamedTextColor.GREEN, TextDecoration.BOLD)
                    .hoverEvent(HoverEvent.showText(Component.text("Click to resume the next day", NamedTextColor.GRAY)))
                    .clickEvent(ClickEvent.runCommand("/naked resume")))
                .append(Component.text("]", NamedTextColor.DARK_GRAY))
                .build();

            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.hasPermission("zenbevan.nakedbound.admin")) {
                    player.sendMessage("");
                    player.sendMessage(resumeButton);
                }
            }
        }
    }

    /**
     * Values within 0.0001 of an integer print without decimals (3.0 gives "3"); others get one
     * decimal (2.5 gives "2.5"). Locale.US keeps a point as the separator whatever the server
     * locale.
     */
    private static String trim1(double d) {
        if (Math.abs(d - Math.round(d)) < 0.0001) {
            return Integer.toString((int) Math.round(d));
        } else {
            return String.format(Locale.US, "%.1f", d);
        }
    }

    /**
     * Returns early when already FAILED, so each failure is announced once. The phase is set and
     * saved before titles, sound, freeze and recap.
     */
    public void triggerMissionFailed() {
        if (state.getPhase() == GameState.Phase.FAILED) return;
        state.setPhase(GameState.Phase.FAILED);
        plugin.saveState();
        dayPoller.stop();

        String title = plugin.getConfig().getString("messages.failed-title", "&cMISSION FAILED");
        String sub = plugin.getConfig().getString("messages.failed-subtitle", "&7Shared hearts hit &c0&7. Use &f/naked endgame");
        freezer.titleAll(title, sub, 10, 200, 20);
        freezer.failCue();

        bossBar.pulseMessage("Mission failed", 5);
        freezer.applyFreeze(true);
        broadcastDailyRecap(state.getDay());
    }

    /**
     * Entry point for damage from outside the event path. It floors with a 1e-9 margin, so
     * 2.9999999999 counts as 3, and any amount below one whole point is dropped, because no
     * fractional buffer is used here. A null victim still reduces the pool and bucket but skips
     * per-player totals.
     */
    public void applyExternalSharedDamage(double hpPoints, String bucketKey, Player victim) {
        if (hpPoints <= 0.0) return;
        if (state.getPhase() != GameState.Phase.RUNNING) return;

        double whole = Math.floor(hpPoints + 1e-9);
        if (whole <= 0.0) return;

        UUID id = victim != null ? victim.getUniqueId() : null;
        if (id != null) {
            pendingVictims.add(id);
            state.addDamageTakenPoints(id, whole);
            state.addDailyDamageTakenPoints(id, whole);
        }

        // Blank or null keys become "other"; others are trimmed and lower-cased, so " Fall "
        // counts as "fall".
        String bucket = (bucketKey == null || bucketKey.trim().isEmpty()) ? "other" : bucketKey.trim().toLowerCase(Locale.ROOT);
        state.addDamageBucketPoints(bucket, whole);

        queueSharedLoss(whole);
    }

    /**
     * Broadcasts the reason when one is given, then fails the run as if shared hearts had hit
     * zero.
     */
    public void failRunExternally(String reason) {
        if (reason != null && !reason.isBlank()) {
            Bukkit.broadcastMessage(Text.prefix(plugin.getConfig()) + "\u00a7c" + reason);
        }
        triggerMissionFailed();
    }

    /**
     * Right-clicking a crafter is blocked in every phase except STOPPED.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCrafterInteract(PlayerInteractEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null) return;
        if (e.getClickedBlock().getType() == Material.CRAFTER) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(Text.prefix(plugin.getConfig()) + Text.c(plugin.getConfig().getString("messages.crafter-disabled", "&cCrafters are disabled.")));
        }
    }

    /**
     * Hopper-type transfers into or out of a crafter are cancelled, so crafters cannot be fed or
     * emptied automatically.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCrafterHopperMove(org.bukkit.event.inventory.InventoryMoveItemEvent e) {
        if (state.getPhase() == GameState.Phase.STOPPED) return;
        var source = e.getSource().getHolder();
        var destination = e.getDestination().getHolder();
        if (isCrafter(source) || isCrafter(destination)) {
            e.setCancelled(true);
        }
    }

    /**
     * Only block-backed inventories can be crafters; entity or virtual holders return false.
     */
    private boolean isCrafter(org.bukkit.inventory.InventoryHolder holder) {
        if (holder instanceof org.bukkit.inventory.BlockInventoryHolder bih) {
            return bih.getBlock().getType() == Material.CRAFTER;
        }
        return false;
    }

    /**
     * Groups damage causes into the recap's bucket names; null and unlisted causes count as
     * "other".
     */
    private static String bucketFromCause(EntityDamageEvent.DamageCause cause) {
        if (cause == null) return "other";
        return switch (cause) {
            case FALL, FLY_INTO_WALL            -> "fall";
            case FIRE, FIRE_TICK, HOT_FLOOR     -> "fire";
            case LAVA                           -> "lava";
            case DROWNING                       -> "drowning";
            case SUFFOCATION, CRAMMING          -> "suffocation";
            case STARVATION                     -> "starvation";
            case POISON                         -> "poison";
            case WITHER                         -> "wither";
            case MAGIC, DRAGON_BREATH           -> "magic";
            case THORNS                         -> "thorns";
            case PROJECTILE                     -> "projectile";
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK -> "melee";
            case ENTITY_EXPLOSION, BLOCK_EXPLOSION  -> "explosion";
            case LIGHTNING                      -> "lightning";
            case VOID                           -> "void";
            default                             -> "other";
        };
    }

    /**
     * Only while RUNNING, and only regeneration given to a player by a beacon, is cancelled. Other
     * regeneration sources go through, and onConsume strips the apple's regeneration a tick later.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionEffectAdd(org.bukkit.event.entity.EntityPotionEffectEvent e) {
        if (state.getPhase() != GameState.Phase.RUNNING) return;
        if (!(e.getEntity() instanceof Player p)) return;

        // Only regeneration is guarded
        if (e.getModifiedType() != PotionEffectType.REGENERATION) return;

        // Block regeneration from beacons
        if (e.getCause() == EntityPotionEffectEvent.Cause.BEACON) {
            e.setCancelled(true);
        }
    }

    /**
     * False when wildcard mode is off or no controller exists, so callers fall back to the default
     * rules.
     */
    private boolean isWildcardModifierActive(WildcardController.Modifier modifier) {
        if (!state.isWildcardEnabled()) return false;
        WildcardController wc = plugin.getWildcardController();
        if (wc == null) return false;
        return wc.isModifierActive(modifier);
    }

    /**
     * Allows exactly one armour material. Example: with IRON_HELMET allowed, an iron helmet can be
     * crafted but an iron chestplate cannot.
     */
    private boolean isWildcardArmorPieceAllowed(Material armorMaterial) {
        if (!isWildcardModifierActive(WildcardController.Modifier.ALLOW_ARMOR_PIECE)) {
            return false;
        }

        WildcardController wc = plugin.getWildcardController();
        if (wc == null) return false;

        WildcardController.ArmorPiece allowedPiece = wc.getAllowedArmorPiece();
        if (allowedPiece == null) return false;

        Material allowedMaterial = armorPieceToMaterial(allowedPiece);
        return armorMaterial == allowedMaterial;
    }

    /**
     * Maps each wildcard armour piece to the Material of the same name.
     */
    private Material armorPieceToMaterial(WildcardController.ArmorPiece piece) {
        return switch (piece) {
            case LEATHER_HELMET -> Material.LEATHER_HELMET;
            case LEATHER_CHESTPLATE -> Material.LEATHER_CHESTPLATE;
            case LEATHER_LEGGINGS -> Material.LEATHER_LEGGINGS;
            case LEATHER_BOOTS -> Material.LEATHER_BOOTS;
            case COPPER_HELMET -> Material.COPPER_HELMET;
            case COPPER_CHESTPLATE -> Material.COPPER_CHESTPLATE;
            case COPPER_LEGGINGS -> Material.COPPER_LEGGINGS;
            case COPPER_BOOTS -> Material.COPPER_BOOTS;
            case IRON_HELMET -> Material.IRON_HELMET;
            case IRON_CHESTPLATE -> Material.IRON_CHESTPLATE;
            case IRON_LEGGINGS -> Material.IRON_LEGGINGS;
            case IRON_BOOTS -> Material.IRON_BOOTS;
            case GOLDEN_HELMET -> Material.GOLDEN_HELMET;
            case GOLDEN_CHESTPLATE -> Material.GOLDEN_CHESTPLATE;
            case GOLDEN_LEGGINGS -> Material.GOLDEN_LEGGINGS;
            case GOLDEN_BOOTS -> Material.GOLDEN_BOOTS;
            case DIAMOND_HELMET -> Material.DIAMOND_HELMET;
            case DIAMOND_CHESTPLATE -> Material.DIAMOND_CHESTPLATE;
            case DIAMOND_LEGGINGS -> Material.DIAMOND_LEGGINGS;
            case DIAMOND_BOOTS -> Material.DIAMOND_BOOTS;
        };
    }
}
