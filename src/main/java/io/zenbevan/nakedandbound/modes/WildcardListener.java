/*
 * Applies the active wildcard modifiers of a running game by listening to Bukkit events and
 * cancelling, rescaling or adding to them. Each handler first asks the plugin's game state whether
 * a game is running with wildcard enabled, then asks the WildcardController whether its own
 * modifier is on, and most handlers ignore players outside survival mode. Inside a handler the
 * modifier checks run in a fixed order, and many return on their first match, so an earlier
 * modifier wins over a later one on the same event. The only mutable state is a set of entity IDs
 * that keeps one death from causing more than one explosion; scheduled tasks fill and clear it.
 */
package io.zenbevan.nakedandbound.modes;

import io.zenbevan.nakedandbound.NakedAndBoundPlugin;
import io.zenbevan.nakedandbound.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Registered as a Bukkit listener, so every handler runs on the server thread when its event
 * fires. With ignoreCancelled set, events already cancelled by earlier listeners never reach these
 * handlers.
 */
public class WildcardListener implements Listener {
    private final NakedAndBoundPlugin plugin;
    /**
     * Supplies which modifiers are currently on and, for the armor-piece modifier, which piece is
     * allowed.
     */
    private final WildcardController controller;

    // Ore materials affected by the silk touch and double ore modifiers
    private static final Set<Material> ORES = Set.of(
        Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
        Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
        Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
        Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
        Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
        Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
        Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
        Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
        Material.NETHER_GOLD_ORE, Material.NETHER_QUARTZ_ORE,
        Material.ANCIENT_DEBRIS
    );

    // Torch materials for no torches mode
    private static final Set<Material> TORCHES = Set.of(
        Material.TORCH, Material.WALL_TORCH,
        Material.SOUL_TORCH, Material.SOUL_WALL_TORCH,
        Material.REDSTONE_TORCH, Material.REDSTONE_WALL_TORCH,
        Material.LANTERN, Material.SOUL_LANTERN
    );

    // Tool materials for no tool crafting mode
    private static final Set<Material> TOOLS = Set.of(
        // Swords
        Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD,
        Material.GOLDEN_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD,
        // Pickaxes
        Material.WOODEN_PICKAXE, Material.STONE_PICKAXE, Material.IRON_PICKAXE,
        Material.GOLDEN_PICKAXE, Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE,
        // Axes
        Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE,
        Material.GOLDEN_AXE, Material.DIAMOND_AXE, Material.NETHERITE_AXE,
        // Shovels
        Material.WOODEN_SHOVEL, Material.STONE_SHOVEL, Material.IRON_SHOVEL,
        Material.GOLDEN_SHOVEL, Material.DIAMOND_SHOVEL, Material.NETHERITE_SHOVEL,
        // Hoes
        Material.WOODEN_HOE, Material.STONE_HOE, Material.IRON_HOE,
        Material.GOLDEN_HOE, Material.DIAMOND_HOE, Material.NETHERITE_HOE,
        // Other tools
        Material.BOW, Material.CROSSBOW, Material.FISHING_ROD,
        Material.FLINT_AND_STEEL, Material.SHEARS
    );

    /**
     * Only stores the two collaborators; all game and modifier state is read from them on every
     * event, so nothing here needs resetting between games.
     */
    public WildcardListener(NakedAndBoundPlugin plugin, WildcardController controller) {
        this.plugin = plugin;
        this.controller = controller;
    }

    /**
     * Global gate checked at the top of every handler: a game must be running and wildcard mode
     * must be enabled.
     */
    private boolean isWildcardActive() {
        return plugin.getGameState().isRunning() && plugin.getGameState().isWildcardEnabled();
    }

    /**
     * Repeats the global gate on purpose, so a modifier left marked active in the controller has
     * no effect once the game stops or wildcard is disabled.
     */
    private boolean isActive(WildcardController.Modifier modifier) {
        return isWildcardActive() && controller.isModifierActive(modifier);
    }

    // ===== Entity Damage Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!isWildcardActive()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        // Creative, adventure and spectator players are left untouched by all damage modifiers
        // below.
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        EntityDamageEvent.DamageCause cause = event.getCause();

        // Feather Falling - immune to fall damage
        if (isActive(WildcardController.Modifier.FEATHER_FALLING) && cause == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            return;
        }

        // Fire Immunity - immune to fire and lava
        if (isActive(WildcardController.Modifier.FIRE_IMMUNITY)) {
            if (cause == EntityDamageEvent.DamageCause.FIRE ||
                cause == EntityDamageEvent.DamageCause.FIRE_TICK ||
                cause == EntityDamageEvent.DamageCause.LAVA ||
                cause == EntityDamageEvent.DamageCause.HOT_FLOOR) {
                event.setCancelled(true);
                return;
            }
        }

        // No Drowning - immune to drowning
        if (isActive(WildcardController.Modifier.NO_DROWNING) && cause == EntityDamageEvent.DamageCause.DROWNING) {
            event.setCancelled(true);
            return;
        }

        // Poison Immunity - immune to poison and wither
        if (isActive(WildcardController.Modifier.POISON_IMMUNITY)) {
            if (cause == EntityDamageEvent.DamageCause.POISON || cause == EntityDamageEvent.DamageCause.WITHER) {
                event.setCancelled(true);
                return;
            }
        }

        // Double Fire Damage
        if (isActive(WildcardController.Modifier.DOUBLE_FIRE_DAMAGE)) {
            if (cause == EntityDamageEvent.DamageCause.FIRE ||
                cause == EntityDamageEvent.DamageCause.FIRE_TICK ||
                cause == EntityDamageEvent.DamageCause.LAVA ||
                cause == EntityDamageEvent.DamageCause.HOT_FLOOR) {
                // Doubles the damage after Bukkit's base value is set, e.g. a 4-point lava hit
                // becomes 8. The return keeps the fall-damage check from running, though a fire
                // cause could never match it anyway.
                event.setDamage(event.getDamage() * 2);
                return;
            }
        }

        // Double Fall Damage
        if (isActive(WildcardController.Modifier.DOUBLE_FALL_DAMAGE)) {
            if (cause == EntityDamageEvent.DamageCause.FALL) {
                event.setDamage(event.getDamage() * 2);
                return;
            }
        }
    }

    // ===== Entity Damage By Entity Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!isWildcardActive()) return;

        // Arrow Immunity - projectiles can't hurt you
        if (isActive(WildcardController.Modifier.ARROW_IMMUNITY)) {
            // Cancels any hit whose direct damager is a projectile, so arrows, tridents and thrown
            // items all deal nothing. The return also skips Fire Aspect and No Knockback for that
            // hit.
            if (event.getEntity() instanceof Player player &&
                player.getGameMode() == GameMode.SURVIVAL) {
                if (event.getDamager() instanceof Projectile) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // Fire Aspect - ignite and knockback on hit
        if (isActive(WildcardController.Modifier.FIRE_ASPECT)) {
            if (event.getDamager() instanceof Player attacker &&
                attacker.getGameMode() == GameMode.SURVIVAL &&
                event.getEntity() instanceof LivingEntity target) {
                // Only melee hits count; sweep attacks, thorns and similar causes do not ignite
                // the target.
                if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                    target.setFireTicks(100); // 5 seconds of fire

                    // Apply extra knockback away from the attacker
                    Vector direction = target.getLocation().toVector()
                        .subtract(attacker.getLocation().toVector())
                        .normalize()
                        .multiply(0.5) // Extra horizontal knockback
                        .setY(0.3); // Slight upward launch
                    // Adds to the current velocity instead of replacing it, so the game's normal
                    // knockback still applies on top.
                    target.setVelocity(target.getVelocity().add(direction));
                }
            }
        }

        // No Knockback - prevent knockback on player victim
        if (isActive(WildcardController.Modifier.NO_KNOCKBACK)) {
            if (event.getEntity() instanceof Player victim &&
                victim.getGameMode() == GameMode.SURVIVAL) {
                // The game applies knockback after this event returns, so zeroing velocity now
                // would be overwritten; one tick later the knockback is already present and can be
                // removed.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // The victim may have disconnected during the tick delay; the task is skipped
                    // then.
                    if (victim.isOnline()) {
                        // Only horizontal motion is cleared; vertical motion is kept, so the
                        // victim can still be lifted or keep falling.
                        victim.setVelocity(victim.getVelocity().setX(0).setZ(0));
                    }
                }, 1L);
            }
        }
    }

    // ===== Entity Death Event =====
    private final java.util.Set<UUID> explosiveDeaths = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!isWildcardActive()) return;

        LivingEntity entity = event.getEntity();

        // Skip ArmorStands
        if (entity instanceof org.bukkit.entity.ArmorStand) return;

        // Don't modify player drops
        if (entity instanceof Player) return;

        // No Mob Drops
        if (isActive(WildcardController.Modifier.NO_MOB_DROPS)) {
            // Clears both item drops and experience. The return also skips Explosive Deaths, so no
            // explosion happens while No Mob Drops is on.
            event.getDrops().clear();
            event.setDroppedExp(0);
            return; // Don't apply other drop modifiers
        }

        // Double Mob Drops
        if (isActive(WildcardController.Modifier.DOUBLE_MOB_DROPS)) {
            // Iterates over a snapshot because adding to the live drops list while looping over it
            // would throw or loop forever. Each stack gets one clone, e.g. 2 bones and 1 arrow
            // become 4 bones and 2 arrows.
            List<ItemStack> drops = new ArrayList<>(event.getDrops());
            for (ItemStack item : drops) {
                event.getDrops().add(item.clone());
            }
        }

        // Explosive Deaths
        if (isActive(WildcardController.Modifier.EXPLOSIVE_DEATHS)) {
            UUID id = entity.getUniqueId();
            if (explosiveDeaths.contains(id)) return;
            explosiveDeaths.add(id);
            // The blast is queued for the next tick instead of firing inside the death event. It
            // uses power 1.5 with no fire and no block breaking, and is centred on the entity's
            // location when the task runs.
            Bukkit.getScheduler().runTask(plugin, () -> {
                entity.getWorld().createExplosion(entity.getLocation(), 1.5f, false, false);
            });
            // Removal is scheduled separately one tick later, releasing the ID after the explosion
            // task has had its turn.
            Bukkit.getScheduler().runTaskLater(plugin, () -> explosiveDeaths.remove(id), 1L);
        }
    }

    // ===== Block Drop Item Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockDropItem(BlockDropItemEvent event) {
        if (!isWildcardActive()) return;

        // Uses the captured block state because by the time this event fires the block has already
        // been replaced by air.
        Material blockType = event.getBlockState().getType();

        // Silk Touch Only - ores mined without silk touch drop nothing
        if (ORES.contains(blockType)) {
            Player player = event.getPlayer();
            // Non-survival players skip both ore modifiers, not just Silk Touch Only.
            if (player.getGameMode() != GameMode.SURVIVAL) return;

            if (isActive(WildcardController.Modifier.SILK_TOUCH_ONLY)) {
                // Only the main-hand item is checked; an empty hand has no enchantments and counts
                // as no silk touch.
                ItemStack tool = player.getInventory().getItemInMainHand();
                boolean hasSilkTouch = tool.containsEnchantment(Enchantment.SILK_TOUCH);
                if (!hasSilkTouch) {
                    // Cancel drops - ore crumbles
                    event.getItems().clear();
                    player.sendMessage(Text.prefix(plugin.getConfig())
                            + Text.c("&cThe ore crumbles to dust..."));
                    return;
                }
            }

            // Double Ore Drops
            if (isActive(WildcardController.Modifier.DOUBLE_ORE_DROPS)) {
                // Snapshot of the drops so each original is copied once. The copies are spawned as
                // new world items at the block location, not added to the event list, e.g. one raw
                // iron becomes two separate raw iron items on the ground. With silk touch, the
                // dropped ore block is doubled the same way.
                List<Item> items = new ArrayList<>(event.getItems());
                for (Item item : items) {
                    ItemStack stack = item.getItemStack();
                    ItemStack doubled = stack.clone();
                    event.getBlock().getWorld().dropItemNaturally(
                        event.getBlock().getLocation(), doubled);
                }
            }
        }
    }

    // ===== Block Place Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isWildcardActive()) return;

        Player player = event.getPlayer();
        // Torch restrictions apply only to survival players; others can still place them.
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        // No Torches
        if (isActive(WildcardController.Modifier.NO_TORCHES)) {
            // The set also covers lanterns and wall variants, since placing a torch on a wall
            // produces the wall block type.
            if (TORCHES.contains(event.getBlock().getType())) {
                event.setCancelled(true);
                player.sendMessage(Text.prefix(plugin.getConfig())
                        + Text.c("&cTorches fizzle out today..."));
            }
        }
    }

    // ===== Prepare Craft Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!isWildcardActive()) return;
        // There is no recipe when the crafting grid matches nothing; there is then no result to
        // inspect.
        if (event.getRecipe() == null) return;

        ItemStack result = event.getRecipe().getResult();
        Material resultType = result.getType();

        // No Tool Crafting
        if (isActive(WildcardController.Modifier.NO_TOOL_CRAFTING)) {
            if (TOOLS.contains(resultType)) {
                // Clearing the result slot leaves the grid items in place but gives the player
                // nothing to take. The check runs again each time the grid changes, since this
                // event fires on every grid change.
                event.getInventory().setResult(null);
                return;
            }
        }

        // Allow Golden Apples
        if (isActive(WildcardController.Modifier.ALLOW_GOLDEN_APPLES)) {
            if (resultType == Material.GOLDEN_APPLE) {
                return; // Allow this
            }
        }

        // Allow Armor Piece
        if (isActive(WildcardController.Modifier.ALLOW_ARMOR_PIECE)) {
            if (isArmorPiece(resultType)) {
                WildcardController.ArmorPiece allowed = controller.getAllowedArmorPiece();
                if (allowed != null) {
                    Material allowedMaterial = armorPieceToMaterial(allowed);
                    if (resultType != allowedMaterial) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Matches on the enum name suffix, so every armor material counts, e.g. CHAINMAIL_BOOTS and
     * LEATHER_HELMET both return true.
     */
    private boolean isArmorPiece(Material material) {
        String name = material.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") ||
               name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }

    /**
     * One-to-one mapping by name. Because a switch expression over an enum without default must
     * cover every constant, adding a constant to ArmorPiece without a case here fails to compile.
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

    // ===== Furnace Smelt Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFurnaceSmelt(FurnaceSmeltEvent event) {
        if (!isWildcardActive()) return;

        if (isActive(WildcardController.Modifier.NO_FURNACES)) {
            // Applies to every furnace smelt in every world while the modifier is on, whoever owns
            // the furnace; the input item stays in the furnace.
            event.setCancelled(true);
        }
    }

    // ===== Enchant Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        if (!isWildcardActive()) return;

        if (isActive(WildcardController.Modifier.NO_ENCHANTING)) {
            // Cancelling the enchant keeps the item unchanged and costs the player no levels or
            // lapis.
            event.setCancelled(true);
            event.getEnchanter().sendMessage(Text.prefix(plugin.getConfig())
                    + Text.c("&cEnchanting is sealed today..."));
        }
    }

    // ===== Toggle Sprint Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onToggleSprint(PlayerToggleSprintEvent event) {
        if (!isWildcardActive()) return;

        // Only the change into sprinting is cancelled; stopping a sprint is always allowed.
        if (isActive(WildcardController.Modifier.NO_SPRINT) && event.isSprinting()) {
            event.setCancelled(true);
        }
    }

    // ===== Vehicle Enter Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!isWildcardActive()) return;
        if (!(event.getEntered() instanceof Player player)) return;
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        Vehicle vehicle = event.getVehicle();

        // No Boats
        if (isActive(WildcardController.Modifier.NO_BOATS)) {
            // Boats are checked before animals, so a boat always gets the boat message.
            if (vehicle instanceof Boat) {
                event.setCancelled(true);
                player.sendMessage(Text.prefix(plugin.getConfig())
                        + Text.c("&cBoats reject you today..."));
                return;
            }
        }

        // No Animals
        if (isActive(WildcardController.Modifier.NO_ANIMALS)) {
            // AbstractHorse is checked next to Animals so horse-like mounts are blocked under both
            // types, e.g. horses, donkeys and llamas.
            if (vehicle instanceof org.bukkit.entity.Animals ||
                vehicle instanceof AbstractHorse) {
                event.setCancelled(true);
                player.sendMessage(Text.prefix(plugin.getConfig())
                        + Text.c("&cAnimals won't cooperate today..."));
                return;
            }
        }
    }

    // ===== Player Interact Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isWildcardActive()) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
    }

    // ===== Bow Shoot Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBowShoot(org.bukkit.event.entity.EntityShootBowEvent event) {
        if (!isWildcardActive()) return;

        // No Ranged Weapons
        if (isActive(WildcardController.Modifier.NO_RANGED)) {
            // Only survival players are blocked; skeletons and other mobs can still shoot.
            if (event.getEntity() instanceof Player player &&
                player.getGameMode() == GameMode.SURVIVAL) {
                event.setCancelled(true);
                player.sendMessage(Text.prefix(plugin.getConfig())
                        + Text.c("&cYour bow jams..."));
            }
        }
    }

    // ===== Food Level Change Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!isWildcardActive()) return;
        // Food changes for non-player entities or non-survival players are ignored.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        // The player's current level is compared with the level the event proposes to find the
        // direction and size of the change.
        int oldLevel = player.getFoodLevel();
        int newLevel = event.getFoodLevel();

        // No Hunger Drain
        if (isActive(WildcardController.Modifier.NO_HUNGER_DRAIN)) {
            // Only decreases are cancelled, so eating still restores hunger normally.
            if (newLevel < oldLevel) {
                event.setCancelled(true);
                return;
            }
        }

        // Double Food
        if (isActive(WildcardController.Modifier.DOUBLE_FOOD)) {
            if (newLevel > oldLevel) {
                int gain = newLevel - oldLevel;
                // Doubles the gain and caps at the maximum of 20, e.g. from 10 eating +4: 10 + 8 =
                // 18; from 16: min(20, 24) = 20. The return means Half Food is never reached while
                // Double Food is on.
                event.setFoodLevel(Math.min(20, oldLevel + gain * 2));
                return;
            }
        }

        // Half Food
        if (isActive(WildcardController.Modifier.HALF_FOOD)) {
            if (newLevel > oldLevel) {
                int gain = newLevel - oldLevel;
                // Integer division rounds down, e.g. from 10 eating +3 gives 10 + 1 = 11, and a +1
                // gain gives nothing.
                event.setFoodLevel(Math.min(20, oldLevel + gain / 2));
                return;
            }
        }
    }

    // ===== Item Consume Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemConsume(PlayerItemConsumeEvent event) {
        if (!isWildcardActive()) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        // No Golden Apples
        if (isActive(WildcardController.Modifier.NO_GOLDEN_APPLES)) {
            // Only the plain golden apple is blocked; the enchanted golden apple is a different
            // material and can still be eaten.
            if (event.getItem().getType() == Material.GOLDEN_APPLE) {
                event.setCancelled(true);
                player.sendMessage(Text.prefix(plugin.getConfig())
                        + Text.c("&cThe golden apple tastes rancid... you can't eat it today."));
            }
        }
    }

    // ===== Item Damage Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemDamage(org.bukkit.event.player.PlayerItemDamageEvent event) {
        if (!isWildcardActive()) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        // Unbreakable Tools
        if (isActive(WildcardController.Modifier.UNBREAKABLE_TOOLS)) {
            // Cancelling stops all durability loss. The return means Fragile Tools has no effect
            // while Unbreakable Tools is on.
            event.setCancelled(true);
            return;
        }

        // Fragile Tools - double durability loss
        if (isActive(WildcardController.Modifier.FRAGILE_TOOLS)) {
            // Doubles the durability points lost per use, e.g. one block mined costs 2 instead of
            // 1.
            event.setDamage(event.getDamage() * 2);
        }
    }

    // ===== Explosion Prime Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onExplosionPrime(org.bukkit.event.entity.ExplosionPrimeEvent event) {
        if (!isWildcardActive()) return;

        // No Creeper Explosions
        if (isActive(WildcardController.Modifier.NO_CREEPER_EXPLOSIONS)) {
            // Cancelling the prime stops the creeper's explosion; other explosion sources still
            // explode.
            if (event.getEntity() instanceof Creeper) {
                event.setCancelled(true);
            }
        }
    }

    // ===== Entity Target Event (for Short Fuse Creepers) =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreeperTarget(org.bukkit.event.entity.EntityTargetEvent event) {
        if (!isWildcardActive()) return;

        // Short Fuse Creepers - shorten the fuse when a creeper targets
        if (isActive(WildcardController.Modifier.SHORT_FUSE_CREEPERS)) {
            if (event.getEntity() instanceof Creeper creeper) {
                // Sets the fuse on the creeper itself whenever its target changes while the
                // modifier is on. Nothing in this listener restores it, so that creeper keeps the
                // short fuse.
                creeper.setMaxFuseTicks(10); // Very short fuse (0.5 seconds)
            }
        }
    }

    // ===== XP Change Event =====
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onExpGain(PlayerExpChangeEvent event) {
        if (!isWildcardActive()) return;

        // Double XP
        if (isActive(WildcardController.Modifier.DOUBLE_XP)) {
            // Applies to XP orbs the player picks up, whatever their source.
            event.setAmount(event.getAmount() * 2);
        }

        // Half XP
        if (isActive(WildcardController.Modifier.HALF_XP)) {
            // Runs after Double XP, so with both on the amount is doubled then halved, e.g. 5
            // becomes 10 then 5. With Half XP alone, integer division turns 3 into 1 and 1 into 0.
            event.setAmount(event.getAmount() / 2);
        }
    }

    // ===== Milk Bucket Consumption Event =====
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMilkConsume(PlayerItemConsumeEvent event) {
        // Runs at HIGH priority, after the NORMAL consume handler for the same event. The ban
        // needs no modifier; it holds whenever wildcard is active.
        if (!isWildcardActive()) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        if (event.getItem().getType() != Material.MILK_BUCKET) return;

        // Cancelling keeps the milk bucket in the player's hand and leaves their current potion
        // effects in place.
        event.setCancelled(true);
        player.sendMessage(Text.prefix(plugin.getConfig())
            + Text.c("&cYou cannot drink milk during Wildcard mode!"));
        // Volume and pitch of 1.0 play the sound at normal loudness and pitch, heard at the
        // player's location.
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
    }
}
