/*
 * Drains durability from a player's held tools, worn armor and off-hand shield while the game
 * phase is RUNNING. A timer started by enable runs every tick. For each online player it adds a
 * per-slot rate to a fractional accumulator, writes whole damage points onto the item once the
 * total reaches one, and removes the item when its durability is spent. Block and interact events
 * keep a per-player mining flag that skips main-hand decay, with delayed clears that a new block
 * hit cancels. disable unregisters the listener, stops the timer and empties the accumulator and
 * mining set.
 */
package io.zenbevan.nakedandbound.modes;

import io.zenbevan.nakedandbound.GameState;
import io.zenbevan.nakedandbound.NakedAndBoundPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Controls the Decay game mode where all equipment loses durability over time.
 * Tools decay while held (paused while mining), armor decays 24/7, shields decay while held in the off hand.
 */
public class DecayModeController implements Listener {

    private final NakedAndBoundPlugin plugin;
    private final GameState gameState;

    // Configuration
    private double toolDecayRate;
    /**
     * Rates are damage points per tick per item; an armor rate of 0.01 means one point every 100
     * ticks before Unbreaking.
     */
    private double armorDecayRate;
    private double shieldDecayRate;
    /**
     * A percentage of max durability; crossing it from above triggers the warning in decayItem.
     */
    private int lowDurabilityWarningPercent;

    // Decay tracking - stores partial damage that hasn't been applied yet
    private final Map<UUID, Map<String, Double>> playerDecayAccumulator = new HashMap<>();

    // Track who is currently mining (to pause tool decay)
    private final Set<UUID> currentlyMining = new HashSet<>();

    // Delayed clears of the mining flag, dropped when the player starts mining again
    private final Map<UUID, BukkitTask> pendingMiningClear = new HashMap<>();

    /**
     * The repeating per-tick timer, set to null by disable so a later enable starts a fresh one.
     */
    private BukkitTask decayTask;

    public DecayModeController(NakedAndBoundPlugin plugin, GameState gameState) {
        this.plugin = plugin;
        this.gameState = gameState;
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        toolDecayRate = config.getDouble("decay-mode.tool-decay-rate", 0.02);
        armorDecayRate = config.getDouble("decay-mode.armor-decay-rate", 0.01);
        shieldDecayRate = config.getDouble("decay-mode.shield-decay-rate", 0.015);
        lowDurabilityWarningPercent = config.getInt("decay-mode.low-durability-warning-percent", 10);
    }

    public void enable() {
        // Avoid registering the listener twice
        try {
            // Unregistering first leaves one registration after repeated enable calls instead of
            // delivering every event twice; errors are swallowed so registration still goes ahead.
            HandlerList.unregisterAll(this);
        } catch (Throwable e) {}
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // startDecayTask cancels any earlier timer, so repeated enable calls also keep a single
        // decay loop.
        startDecayTask();
    }

    public void disable() {
        HandlerList.unregisterAll(this);
        if (decayTask != null) {
            decayTask.cancel();
            decayTask = null;
        }
        // Dropping the accumulators discards partial damage, so a re-enabled mode starts every
        // item from a zero fraction.
        playerDecayAccumulator.clear();
        currentlyMining.clear();
    }

    // ===== EVENT HANDLERS =====

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        // Any block hit marks the player as mining and cancels a pending clear, so a follow-up
        // block is not unflagged by the previous break's delayed task.
        currentlyMining.add(event.getPlayer().getUniqueId());
        BukkitTask pending = pendingMiningClear.remove(event.getPlayer().getUniqueId());
        if (pending != null) pending.cancel();
    }

    @EventHandler
    public void onBlockDamageAbort(BlockDamageAbortEvent event) {
        currentlyMining.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // The flag stays set for 5 ticks after a break, so decay does not resume in the gap before
        // the next block is hit.
        UUID uuid = event.getPlayer().getUniqueId();
        // Remove after a short delay
        pendingMiningClear.put(uuid, Bukkit.getScheduler().runTaskLater(plugin, () -> currentlyMining.remove(uuid), 5L));
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clear mining status when the player left-clicks air or right-clicks
        if (event.getAction() == Action.LEFT_CLICK_AIR ||
            event.getAction() == Action.RIGHT_CLICK_BLOCK ||
            event.getAction() == Action.RIGHT_CLICK_AIR) {
            // Left-clicking a block is not in the list, since that starts mining; the other clicks
            // schedule the same 5-tick clear as a break.
            UUID uuid = event.getPlayer().getUniqueId();
            // Slight delay before clearing
            pendingMiningClear.put(uuid, Bukkit.getScheduler().runTaskLater(plugin, () -> currentlyMining.remove(uuid), 5L));
        }
    }

    // ===== DECAY TASK =====

    private void startDecayTask() {
        if (decayTask != null) {
            decayTask.cancel();
        }

        // Run every tick
        decayTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Outside RUNNING the timer still fires but returns at once, so accumulators keep
            // their fractions until play resumes.
            if (gameState.getPhase() != GameState.Phase.RUNNING) {
                return;
            }

            // With a 1-tick period, a tool rate of 0.02 costs one durability point every 50 ticks.
            for (Player player : Bukkit.getOnlinePlayers()) {
                processPlayerDecay(player);
            }
        }, 0L, 1L);
    }

    private void processPlayerDecay(Player player) {
        UUID uuid = player.getUniqueId();
        // Each player gets a lazily created map keyed by slot and material, so fractions persist
        // across ticks.
        playerDecayAccumulator.putIfAbsent(uuid, new HashMap<>());
        Map<String, Double> accumulator = playerDecayAccumulator.get(uuid);

        // The mining flag only pauses main-hand decay; armor and the shield keep decaying.
        boolean isMining = currentlyMining.contains(uuid);

        // Tools in the main hand decay while held, except while mining
        if (!isMining) {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            // isTool also accepts SHIELD and ELYTRA, so they decay at the tool rate when held in
            // the main hand.
            if (mainHand != null && !mainHand.getType().isAir() && isTool(mainHand.getType())) {
                decayItem(player, mainHand, "mainhand", toolDecayRate, accumulator);
            }
        }

        // Armor decays 24/7
        ItemStack[] armor = player.getInventory().getArmorContents();
        // The names follow getArmorContents order, boots first and helmet last; breakItem maps the
        // same names back to indices 0 to 3, so the two must stay aligned.
        String[] armorSlots = {"boots", "leggings", "chestplate", "helmet"};
        for (int i = 0; i < armor.length; i++) {
            ItemStack piece = armor[i];
            if (piece != null && !piece.getType().isAir()) {
                decayItem(player, piece, "armor_" + armorSlots[i], armorDecayRate, accumulator);
            }
        }

        // Shield decays when holding (in offhand)
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (offHand != null && offHand.getType() == Material.SHIELD) {
            decayItem(player, offHand, "offhand", shieldDecayRate, accumulator);
        }
    }

    /**
     * Applies decay to an item. Uses accumulator to handle fractional decay.
     */
    private void decayItem(Player player, ItemStack item, String slot, double decayRate, Map<String, Double> accumulator) {
        if (item == null || item.getType().isAir()) return;

        ItemMeta meta = item.getItemMeta();
        // Items without Damageable meta or without a max durability are skipped and leave the
        // accumulator untouched.
        if (!(meta instanceof Damageable damageable)) return;

        int maxDurability = item.getType().getMaxDurability();
        if (maxDurability <= 0) return;

        int currentDamage = damageable.getDamage();
        // Taken before this tick's damage so the warning check can detect a threshold crossing.
        int remainingDurability = maxDurability - currentDamage;

        // Apply unbreaking reduction
        int unbreakingLevel = item.getEnchantmentLevel(Enchantment.UNBREAKING);
        // Unbreaking divides the rate by level plus one: 0.02 with Unbreaking III becomes 0.005,
        // one point per 200 ticks.
        double effectiveDecayRate = decayRate;
        if (unbreakingLevel > 0) {
            // Unbreaking reduces damage chance: 1/(level+1)
            effectiveDecayRate = decayRate / (unbreakingLevel + 1.0);
        }

        // Accumulate decay
        String key = slot + "_" + item.getType().name();
        // Because the key joins slot and material name, a swapped-in item of the same material
        // keeps the fraction, while a different material gets its own entry.
        double accumulated = accumulator.getOrDefault(key, 0.0) + effectiveDecayRate;

        if (accumulated >= 1.0) {
            // The cast floors the total and the rest carries over: 1.01 applies one point and
            // keeps 0.01; a rate of 1 or more applies several points at once.
            int decayAmount = (int) accumulated;
            accumulated -= decayAmount;

            int newDamage = currentDamage + decayAmount;

            // With max 250 and damage 249, one more point reaches 250 and the item breaks instead
            // of being set to full damage.
            if (newDamage >= maxDurability) {
                // Item breaks!
                breakItem(player, item, slot);
                accumulator.remove(key);
            } else {
                // Apply damage
                damageable.setDamage(newDamage);
                // getItemMeta returns a copy, so the new damage only reaches the stack once the
                // meta is set back.
                item.setItemMeta(meta);
                accumulator.put(key, accumulated);

                // Low durability warning
                double warningThreshold = maxDurability * (lowDurabilityWarningPercent / 100.0);
                // With max 250 and 10 percent the threshold is 25.0; the warning fires only on the
                // tick remaining durability drops from above 25 to 25 or below.
                if (remainingDurability > warningThreshold && (maxDurability - newDamage) <= warningThreshold) {
                    player.sendMessage(Component.text("Your " + item.getType().name().toLowerCase().replace("_", " ") + " is almost broken!", NamedTextColor.RED));
                    player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.3f, 1.5f);
                }
            }
        } else {
            accumulator.put(key, accumulated);
        }
    }

    /**
     * Plays the break sound and message, then empties the slot named by the key; an unmatched key
     * gets only the sound and message.
     */
    private void breakItem(Player player, ItemStack item, String slot) {
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
        player.sendMessage(Component.text("Your " + item.getType().name().toLowerCase().replace("_", " ") + " broke from decay!", NamedTextColor.RED));

        if (slot.equals("mainhand")) {
            player.getInventory().setItemInMainHand(null);
        } else if (slot.equals("offhand")) {
            player.getInventory().setItemInOffHand(null);
        } else if (slot.startsWith("armor_")) {
            ItemStack[] armor = player.getInventory().getArmorContents();
            if (slot.equals("armor_boots")) armor[0] = null;
            else if (slot.equals("armor_leggings")) armor[1] = null;
            else if (slot.equals("armor_chestplate")) armor[2] = null;
            else if (slot.equals("armor_helmet")) armor[3] = null;
            // Only the matching index was cleared, and the whole array is written back so the
            // other armor pieces stay on.
            player.getInventory().setArmorContents(armor);
        }
    }

    /**
     * Checks if a material counts as a tool for main-hand decay.
     */
    private boolean isTool(Material material) {
        String name = material.name();
        // Pickaxes, axes, shovels, hoes
        if (name.endsWith("_PICKAXE")) return true;
        // The _AXE suffix would also match pickaxes, but the earlier check already returns true
        // for them.
        if (name.endsWith("_AXE")) return true;
        if (name.endsWith("_SHOVEL")) return true;
        if (name.endsWith("_HOE")) return true;
        // Other tools
        if (name.endsWith("_SWORD")) return true;
        if (material == Material.BOW) return true;
        if (material == Material.CROSSBOW) return true;
        if (material == Material.TRIDENT) return true;
        if (material == Material.FISHING_ROD) return true;
        if (material == Material.SHEARS) return true;
        if (material == Material.FLINT_AND_STEEL) return true;
        if (material == Material.SHIELD) return true;
        if (material == Material.ELYTRA) return true;
        if (material == Material.CARROT_ON_A_STICK) return true;
        if (material == Material.WARPED_FUNGUS_ON_A_STICK) return true;
        if (material == Material.BRUSH) return true;
        return false;
    }

    /**
     * Reset decay tracking for a player.
     */
    public void resetPlayer(Player player) {
        // Drops every partial fraction for this player; an empty map is created again on their
        // next decay tick.
        playerDecayAccumulator.remove(player.getUniqueId());
        currentlyMining.remove(player.getUniqueId());
    }

    /**
     * Clears all decay tracking.
     */
    public void clearAllDecay() {
        // Unlike disable, this leaves the timer and listener active, so decay continues from zero
        // fractions on the next tick.
        playerDecayAccumulator.clear();
        currentlyMining.clear();
    }
}
