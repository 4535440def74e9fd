package io.zenbevan.nakedandbound.modes;

import io.zenbevan.nakedandbound.GameState;
import io.zenbevan.nakedandbound.NakedAndBoundPlugin;
import io.zenbevan.nakedandbound.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages daily randomized gameplay modifiers ("wildcards") that change
 * how the game plays each day. Uses a tiered probability system:
 *
 * Day 1-2:  No modifier
 * Day 3-4:  100% positive modifier
 * Day 5-8:  75% positive, 20% negative, 5% chaotic
 * Day 9-12: 60% positive, 30% negative, 10% chaotic
 * Day 13+:  45% positive, 45% negative, 10% chaotic
 */
public class WildcardController {

    private final NakedAndBoundPlugin plugin;

    private Modifier activeModifier = null;
    /**
     * One unseeded Random serves every roll and task chance, so results differ between runs.
     */
    private final Random random = new Random();

    public WildcardController(NakedAndBoundPlugin plugin) {
        this.plugin = plugin;
    }

    // ═══════════════════════════════════════════════════════════════
    //  MODIFIER DEFINITIONS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Type of modifier for probability calculation
     */
    public enum ModifierType {
        NONE,
        POSITIVE,
        NEGATIVE,
        CHAOTIC
    }

    /**
     * All available wildcard modifiers
     */
    public enum Modifier {
        // ─── POSITIVE MODIFIERS (BUFFS) ───
        SPEED_BOOST(
                "speed_boost",
                "Swift Step",
                "Your legs feel lighter. Movement speed increased for the day.",
                ModifierType.POSITIVE),

        DOLPHINS_GRACE(
                "dolphins_grace",
                "Ocean's Blessing",
                "Channel the dolphin's spirit. Swim much faster today.",
                ModifierType.POSITIVE),

        FEATHER_FALLING(
                "feather_falling",
                "Light Landing",
                "The ground welcomes you gently. No fall damage today.",
                ModifierType.POSITIVE),

        JUMP_BOOST(
                "jump_boost",
                "Spring Step",
                "Extra bounce in your step. Jump significantly higher today.",
                ModifierType.POSITIVE),

        NO_KNOCKBACK(
                "no_knockback",
                "Immovable",
                "Stand your ground. Mobs cannot knock you back today.",
                ModifierType.POSITIVE),

        ARROW_IMMUNITY(
                "arrow_immunity",
                "Deflection",
                "Arrows and projectiles phase right through you harmlessly.",
                ModifierType.POSITIVE),

        FIRE_ASPECT(
                "fire_aspect",
                "Burning Touch",
                "Your weapons are ablaze. Melee hits ignite enemies and knock them back.",
                ModifierType.POSITIVE),

        STRENGTH(
                "strength",
                "Empowered",
                "Raw strength courses through you. Deal more damage with melee attacks.",
                ModifierType.POSITIVE),

        DOUBLE_MOB_DROPS(
                "double_mob_drops",
                "Bountiful Hunt",
                "The hunt is plentiful. Mobs drop twice as much loot today.",
                ModifierType.POSITIVE),

        DOUBLE_ORE_DROPS(
                "double_ore_drops",
                "Mother Lode",
                "Strike it rich. Ores yield double resources today.",
                ModifierType.POSITIVE),

        DOUBLE_XP(
                "double_xp",
                "Experienced",
                "Knowledge flows freely. Gain double experience from all sources.",
                ModifierType.POSITIVE),

        DOUBLE_FOOD(
                "double_food",
                "Feast Day",
                "Every bite is satisfying. Food restores double hunger today.",
                ModifierType.POSITIVE),

        UNBREAKABLE_TOOLS(
                "unbreakable_tools",
                "Preservation",
                "Your tools hold strong. No durability loss today.",
                ModifierType.POSITIVE),

        ALLOW_GOLDEN_APPLES(
                "allow_golden_apples",
                "Golden Opportunity",
                "The crafting restriction lifts. Golden apples can be crafted today.",
                ModifierType.POSITIVE),

        /**
         * The "%s" is filled with the armor piece's display name by getFormattedDescription.
         */
        ALLOW_ARMOR_PIECE(
                "allow_armor_piece",
                "Armorer's Blessing",
                "The forge favors you. Craft %s today.",
                ModifierType.POSITIVE),

        NO_HUNGER_DRAIN(
                "no_hunger_drain",
                "Satisfied",
                "Your stomach stays full. Hunger does not decrease no matter what you do today.",
                ModifierType.POSITIVE),

        POISON_IMMUNITY(
                "poison_immunity",
                "Purified",
                "Toxins have no effect. Immune to poison and wither damage today.",
                ModifierType.POSITIVE),

        FIRE_IMMUNITY(
                "fire_immunity",
                "Fireproof",
                "Flames cannot harm you. Complete immunity to fire and lava damage.",
                ModifierType.POSITIVE),

        NO_DROWNING(
                "no_drowning",
                "Gills",
                "Breathe easy underwater. You cannot drown today.",
                ModifierType.POSITIVE),

        NIGHT_VISION(
                "night_vision",
                "Clear Sight",
                "Darkness holds no secrets. Perfect vision in any light level.",
                ModifierType.POSITIVE),

        NO_CREEPER_EXPLOSIONS(
                "no_creeper_explosions",
                "Dud Creepers",
                "Creepers malfunction. They attack with melee only and cannot explode.",
                ModifierType.POSITIVE),

        // ─── NEGATIVE MODIFIERS (DEBUFFS) ───
        SLOWNESS(
                "slowness",
                "Heavy Legs",
                "Your legs feel like lead. Movement speed reduced for the day.",
                ModifierType.NEGATIVE),

        NO_SPRINT(
                "no_sprint",
                "No Running",
                "You can only walk today. Sprinting is completely disabled.",
                ModifierType.NEGATIVE),

        NO_ANIMALS(
                "no_animals",
                "Grounded",
                "Animals won't cooperate. You cannot ride horses, pigs, or other mounts.",
                ModifierType.NEGATIVE),

        NO_BOATS(
                "no_boats",
                "Castaway",
                "Boats reject you. You cannot enter or use boats today.",
                ModifierType.NEGATIVE),

        WEAKNESS(
                "weakness",
                "Feeble",
                "Your arms feel weak. Melee attacks deal significantly less damage.",
                ModifierType.NEGATIVE),

        NO_RANGED(
                "no_ranged",
                "Close Quarters",
                "Ranged weapons jam. Bows and crossbows refuse to fire.",
                ModifierType.NEGATIVE),

        SHORT_FUSE_CREEPERS(
                "short_fuse_creepers",
                "Short Fuse",
                "Creepers are extra volatile. They explode much faster than normal.",
                ModifierType.NEGATIVE),

        NO_MOB_DROPS(
                "no_mob_drops",
                "Barren Hunt",
                "The hunt yields nothing. Mobs drop no loot today.",
                ModifierType.NEGATIVE),

        SILK_TOUCH_ONLY(
                "silk_touch_only",
                "Fragile Ores",
                "Ores are unstable. They crumble to nothing without silk touch.",
                ModifierType.NEGATIVE),

        HALF_XP(
                "half_xp",
                "Slow Learner",
                "Knowledge comes slowly. Experience gains are halved today.",
                ModifierType.NEGATIVE),

        HALF_FOOD(
                "half_food",
                "Hollow Meals",
                "Food feels unsatisfying. Hunger restoration is halved today.",
                ModifierType.NEGATIVE),

        FRAGILE_TOOLS(
                "fragile_tools",
                "Brittle",
                "Tools are fragile. They lose durability twice as fast today.",
                ModifierType.NEGATIVE),

        NO_FURNACES(
                "no_furnaces",
                "Raw Diet",
                "Furnaces won't ignite. No smelting, smoking, or blasting today.",
                ModifierType.NEGATIVE),

        NO_ENCHANTING(
                "no_enchanting",
                "Magic Ban",
                "Enchanting tables go dark. No enchanting today.",
                ModifierType.NEGATIVE),

        NO_TOOL_CRAFTING(
                "no_tool_crafting",
                "Scavenger",
                "Tool recipes vanish from memory. You cannot craft new tools today.",
                ModifierType.NEGATIVE),

        DOUBLE_FIRE_DAMAGE(
                "double_fire_damage",
                "Flammable",
                "Fire burns hotter. Fire and lava deal double damage today.",
                ModifierType.NEGATIVE),

        DOUBLE_FALL_DAMAGE(
                "double_fall_damage",
                "Fragile",
                "Landings hurt more. Fall damage is doubled today.",
                ModifierType.NEGATIVE),

        PHANTOM_NIGHT(
                "phantom_night",
                "Phantom Menace",
                "Phantoms hunt you tonight. 2 per player, they respawn when killed.",
                ModifierType.NEGATIVE),

        RANDOM_DARKNESS(
                "random_darkness",
                "Creeping Shadows",
                "Darkness pulses randomly. Spooky blackouts strike without warning.",
                ModifierType.NEGATIVE),

        RANDOM_LIGHTNING(
                "random_lightning",
                "Storm Chaser",
                "The sky is angry. Lightning strikes randomly near players.",
                ModifierType.NEGATIVE),

        NO_TORCHES(
                "no_torches",
                "Blackout",
                "Torches fizzle out. You cannot place torches or lanterns today.",
                ModifierType.NEGATIVE),

        // ─── CHAOTIC MODIFIERS (WILD) ───
        EXPLOSIVE_DEATHS(
                "explosive_deaths",
                "Volatile",
                "Unstable energy fills mobs. They explode on death (small blast, no block damage).",
                ModifierType.CHAOTIC),

        TIME_TO_FLY(
                "time_to_fly",
                "Ups and Downs",
                "Gravity takes random breaks. You'll float unexpectedly with fun warnings.",
                ModifierType.CHAOTIC),

        INVENTORY_SHUFFLE(
                "inventory_shuffle",
                "Butterfingers",
                "Clumsy hands. Your hotbar items shuffle randomly every few minutes.",
                ModifierType.CHAOTIC),

        WANTED(
                "wanted",
                "Manhunt",
                "You're being hunted. Pillager squads spawn near random players periodically.",
                ModifierType.CHAOTIC),

        NO_GOLDEN_APPLES(
                "no_golden_apples",
                "Rotten Luck",
                "Golden apples taste rancid today. You cannot eat them (enchanted ones still work).",
                ModifierType.CHAOTIC);

        private final String codeName;
        private final String displayName;
        private final String description;
        private final ModifierType type;

        Modifier(String codeName, String displayName, String description, ModifierType type) {
            this.codeName = codeName;
            this.displayName = displayName;
            this.description = description;
            this.type = type;
        }

        public String getCodeName() {
            return codeName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        public ModifierType getType() {
            return type;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  MODIFIER CATEGORY LISTS
    // ═══════════════════════════════════════════════════════════════

    private static final List<Modifier> POSITIVE_MODIFIERS = new ArrayList<>();
    private static final List<Modifier> NEGATIVE_MODIFIERS = new ArrayList<>();
    private static final List<Modifier> CHAOTIC_MODIFIERS = new ArrayList<>();

    static {
        // The lists are filled once at class load, in enum declaration order. NONE has no
        // constants, so the default branch adds nothing. Each list must stay non-empty, because
        // rollModifier calls nextInt on its size and nextInt(0) throws IllegalArgumentException.
        for (Modifier mod : Modifier.values()) {
            switch (mod.getType()) {
                case POSITIVE -> POSITIVE_MODIFIERS.add(mod);
                case NEGATIVE -> NEGATIVE_MODIFIERS.add(mod);
                case CHAOTIC -> CHAOTIC_MODIFIERS.add(mod);
                default -> {
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  PROBABILITY TIERS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Get probability tier for a given day.
     * 
     * @return array of [positiveChance, negativeChance, chaoticChance] as
     *         percentages
     */
    private int[] getChancesForDay(int day) {
        // Day 0 and negative days fall into this tier too and get no modifier.
        if (day <= 2)
            return new int[] { 0, 0, 0 };
        if (day <= 4)
            return new int[] { 100, 0, 0 };
        if (day <= 8)
            return new int[] { 75, 20, 5 };
        if (day <= 12)
            return new int[] { 60, 30, 10 };
        // Every tier sums to 100. Any share left below 100 would go to the chaotic branch, since
        // that branch is the plain else in rollModifier.
        return new int[] { 45, 45, 10 };
    }

    // ═══════════════════════════════════════════════════════════════
    //  ROLL MODIFIER
    // ═══════════════════════════════════════════════════════════════

    /**
     * Roll a random modifier based on day number and probability tiers.
     * 
     * @param day Current day number
     * @return The rolled modifier, or null if no modifier should be active
     */
    public Modifier rollModifier(int day) {
        int[] chances = getChancesForDay(day);

        // No modifier days (day 1-2)
        if (chances[0] == 0 && chances[1] == 0 && chances[2] == 0) {
            // Only an all-zero tier yields no modifier; every other tier always returns one.
            return null;
        }

        int roll = random.nextInt(100);

        // Thresholds are cumulative over a roll of 0-99. On day 6 (75/20/5), a roll of 0-74 gives
        // a positive, 75-94 a negative and 95-99 a chaotic modifier.
        if (roll < chances[0]) {
            // Positive modifier, filtered by config
            List<Modifier> availablePositive = getAvailablePositiveModifiers();
            if (availablePositive.isEmpty()) {
                // Fallback if all positive modifiers are somehow filtered out
                return POSITIVE_MODIFIERS.get(random.nextInt(POSITIVE_MODIFIERS.size()));
            }
            return availablePositive.get(random.nextInt(availablePositive.size()));
        } else if (roll < chances[0] + chances[1]) {
            // Negative modifier
            return NEGATIVE_MODIFIERS.get(random.nextInt(NEGATIVE_MODIFIERS.size()));
        } else {
            // Chaotic modifier
            return CHAOTIC_MODIFIERS.get(random.nextInt(CHAOTIC_MODIFIERS.size()));
        }
    }

    /**
     * Filters positive modifiers based on configuration settings.
     * If allow-crafted-armor is enabled, ALLOW_ARMOR_PIECE will not appear.
     * If allow-craft-golden-apples is enabled, ALLOW_GOLDEN_APPLES will not appear.
     */
    private List<Modifier> getAvailablePositiveModifiers() {
        // This is a copy, so the removals below never shrink the shared static list. The config is
        // read on every roll, so changing these keys affects the next day's roll without a
        // restart.
        List<Modifier> available = new ArrayList<>(POSITIVE_MODIFIERS);

        if (plugin.getConfig().getBoolean("allow-crafted-armor", false)) {
            available.remove(Modifier.ALLOW_ARMOR_PIECE);
        }

        if (plugin.getConfig().getBoolean("allow-craft-golden-apples", false)) {
            available.remove(Modifier.ALLOW_GOLDEN_APPLES);
        }

        return available;
    }

    // ═══════════════════════════════════════════════════════════════
    //  MODIFIER STATE
    // ═══════════════════════════════════════════════════════════════

    /**
     * Get the currently active modifier, or null if none.
     */
    public Modifier getActiveModifier() {
        return activeModifier;
    }

    /**
     * Set the active modifier directly.
     */
    public void setActiveModifier(Modifier modifier) {
        this.activeModifier = modifier;
    }

    /**
     * Check if there's an active modifier today.
     */
    public boolean hasActiveModifier() {
        return activeModifier != null;
    }

    /**
     * Check if a specific modifier is active.
     */
    public boolean isModifierActive(Modifier modifier) {
        // With no modifier active, passing null returns true.
        return activeModifier == modifier;
    }

    // ═══════════════════════════════════════════════════════════════
    //  DAY TRANSITIONS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Called when a new day begins. Rolls new modifier and applies effects.
     * 
     * @param day Current day number (1, 2, 3, ...)
     */
    public void onDayStart(int day) {
        // Clear old effects first
        clearAllModifierEffects();

        // Roll new modifier
        activeModifier = rollModifier(day);

        // Generate armor piece if needed
        if (activeModifier == Modifier.ALLOW_ARMOR_PIECE) {
            // The piece is rolled before applyModifier and the broadcast, so the description's
            // "%s" is already filled. On days with another modifier the old piece stays in place,
            // but the save and the description read it only for ALLOW_ARMOR_PIECE.
            rollAllowedArmorPiece();
        }

        // Apply persistent effects for the day
        if (activeModifier != null) {
            applyModifier(activeModifier);
        }

        // Broadcast to all players
        displayModifierToAll(day);
    }

    /**
     * Called when game resumes from pause. Re-applies persistent effects.
     */
    public void onResume(int day) {
        // Clear and reapply effects, keeping the current modifier
        Modifier modifier = activeModifier;
        // clearAllModifierEffects also cancels every task and sets activeModifier to null, so the
        // modifier is held in a local and put back before effects and tasks are applied again.
        clearAllModifierEffects();
        activeModifier = modifier;
        if (activeModifier != null) {
            applyModifier(activeModifier);
        }
    }

    /**
     * Called when a player joins during an active day to display and apply current
     * modifier.
     */
    public void onPlayerJoin(Player player, int day) {
        // Clear any existing effects from this plugin
        clearPlayerEffects(player);

        // Clearing runs first, so potion effects a player still carries from an earlier session
        // are removed on rejoin. On no-modifier days the join shows no "No wildcard today"
        // message.
        if (activeModifier != null) {
            applyModifierToPlayer(activeModifier, player);
            displayModifierToPlayer(player, day);
        }
    }

    /**
     * Clear all modifier effects from all players.
     */
    public void clearAllModifierEffects() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            clearPlayerEffects(player);
        }

        // Stop any recurring tasks
        stopAllModifierTasks();

        // Clear modifier state
        activeModifier = null;
    }

    /**
     * Clear all plugin-applied effects from a player.
     */
    private void clearPlayerEffects(Player player) {
        // Players outside survival are skipped and keep their effects. For survival players, every
        // active potion effect is removed, including ones from beacons, potions or other sources,
        // not only those this class added.
        if (player == null || !player.isOnline())
            return;

        // Only clear from participants (survival mode)
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;

        // Remove all potion effects we might have applied
        for (PotionEffect effect : player.getActivePotionEffects()) {
            // We'll clear everything since we can't track which ones we applied
            // This is acceptable because wildcards should only apply effects we control
            player.removePotionEffect(effect.getType());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  MODIFIER EFFECTS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Apply the effects of a modifier to all participants.
     */
    private void applyModifier(Modifier modifier) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getGameMode() == GameMode.SURVIVAL) {
                applyModifierToPlayer(modifier, player);
            }
        }

        // Start recurring tasks for certain modifiers
        startModifierTasks(modifier);
    }

    /**
     * Apply modifier effect to a single player.
     */
    private void applyModifierToPlayer(Modifier modifier, Player player) {
        if (player == null || !player.isOnline())
            return;
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;

        // Duration for effects (24000 ticks = 1 MC day)
        int duration = 24000;

        // Durations are 24000 ticks, which is 20 minutes at 20 ticks per second. Amplifier 0 is
        // level I, and JUMP_BOOST's 1 is level II. The flags turn off ambient and particles but
        // keep the HUD icon. Only these seven modifiers get a potion effect from this method.
        switch (modifier) {
            // ─── POSITIVE EFFECTS ───
            case SPEED_BOOST -> player
                    .addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration, 0, false, false, true));
            case DOLPHINS_GRACE ->
                player.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, duration, 0, false, false, true));
            case JUMP_BOOST -> player
                    .addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, duration, 1, false, false, true));
            case STRENGTH -> player
                    .addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, duration, 0, false, false, true));
            case NIGHT_VISION -> player.addPotionEffect(
                    new PotionEffect(PotionEffectType.NIGHT_VISION, duration, 0, false, false, true));

            // ─── NEGATIVE EFFECTS ───
            case SLOWNESS -> player
                    .addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 0, false, false, true));
            case WEAKNESS -> player
                    .addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, 0, false, false, true));

            // Effects handled via event listeners or recurring tasks don't get potion
            // effects
            default -> {
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  RECURRING MODIFIER TASKS
    // ═══════════════════════════════════════════════════════════════

    // Track active task IDs for cleanup
    private final List<Integer> activeTaskIds = new ArrayList<>();

    /**
     * Start any recurring tasks needed for a modifier.
     */
    private void startModifierTasks(Modifier modifier) {
        switch (modifier) {
            case PHANTOM_NIGHT -> startPhantomTask();
            case RANDOM_DARKNESS -> startDarknessPulseTask();
            case RANDOM_LIGHTNING -> startLightningTask();
            case TIME_TO_FLY -> startLevitationTask();
            case INVENTORY_SHUFFLE -> startInventoryShuffleTask();
            case WANTED -> startWantedTask();
            default -> {
            }
        }
    }

    /**
     * Every started task's id must be added to activeTaskIds. Otherwise it cannot be cancelled
     * here and keeps running into later days.
     */
    private void stopAllModifierTasks() {
        for (int taskId : activeTaskIds) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        activeTaskIds.clear();
    }

    /**
     * Stop all active modifier tasks and clear effects.
     */
    public void stop() {
        // clearAllModifierEffects stops tasks and resets the modifier as well, so after stop() no
        // task or modifier remains.
        stopAllModifierTasks();
        clearAllModifierEffects();
        activeModifier = null;
    }

    // ─── RANDOM DARKNESS PULSE (Creeping Shadows) ───
    private void startDarknessPulseTask() {
        // Timer arguments are delay, then period, in ticks: the first run is after 30 seconds,
        // then every 30 seconds. At a 30% chance per run, a pulse comes about every 100 seconds on
        // average. Each pulse lasts 60 ticks (3 s) and hits all survival players at once.
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
                return;

            // 30% chance each trigger (every 30 seconds) to apply darkness
            if (random.nextInt(100) >= 30)
                return;

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getGameMode() == GameMode.SURVIVAL) {
                    // 3 second darkness flash
                    player.addPotionEffect(
                            new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false, false));
                }
            }
        }, 600L, 600L).getTaskId(); // Every 30 seconds
        activeTaskIds.add(taskId);
    }

    // ─── RANDOM LIGHTNING (Storm Chaser) ───
    private void startLightningTask() {
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
                return;

            // 25% chance each trigger (every 15 seconds)
            if (random.nextInt(100) >= 25)
                return;

            // Get all active survival players
            List<Player> survivalPlayers = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getGameMode() == GameMode.SURVIVAL) {
                    survivalPlayers.add(p);
                }
            }

            if (survivalPlayers.isEmpty())
                return;

            // Pick random player and strike near them
            Player target = survivalPlayers.get(random.nextInt(survivalPlayers.size()));
            // The offsets fall between -15 and +15 blocks on X and Z, at the player's Y. A 25%
            // chance every 300 ticks gives about one strike per minute. It is a real strike at
            // that spot, not a visual effect.
            double offsetX = (random.nextDouble() - 0.5) * 30;
            double offsetZ = (random.nextDouble() - 0.5) * 30;
            target.getWorld().strikeLightning(target.getLocation().add(offsetX, 0, offsetZ));
        }, 300L, 300L).getTaskId(); // Every 15 seconds
        activeTaskIds.add(taskId);
    }

    // ─── TIME TO FLY (Ups and Downs) ───
    private void startLevitationTask() {
        String[] messages = {
                "&bTime to fly... wee!",
                "&bUp, up and away!",
                "&bGravity is optional!",
                "&bHope you're underground..",
                "&bWhoooosh!",
                "&bTo infinity and beyond!"
        };

        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
                return;

            // 20% chance each trigger (every 20 seconds)
            if (random.nextInt(100) >= 20)
                return;

            String message = messages[random.nextInt(messages.length)];
            // This gives 40 to 99 ticks, about 2 to 5 seconds of levitation. All survival players
            // share the same duration and message in one pulse. A 20% chance every 400 ticks means
            // about one pulse every 100 seconds.
            int duration = 40 + random.nextInt(60);

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getGameMode() == GameMode.SURVIVAL) {
                    player.addPotionEffect(
                            new PotionEffect(PotionEffectType.LEVITATION, duration, 0, false, false, false));
                    // Title timings are in ticks: 5 to fade in, 30 to stay, 10 to fade out.
                    player.sendTitle(Text.c(message), "", 5, 30, 10);
                }
            }
        }, 400L, 400L).getTaskId(); // Every 20 seconds
        activeTaskIds.add(taskId);
    }

    // ─── INVENTORY SHUFFLE (Butterfingers) ───
    private void startInventoryShuffleTask() {
        // There is no chance roll here. Every survival player's hotbar shuffles every 6000 ticks
        // (5 minutes) while RUNNING, with the first shuffle 5 minutes after the task starts.
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
                return;

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getGameMode() == GameMode.SURVIVAL) {
                    shuffleHotbar(player);
                    player.sendTitle(
                            Text.c("&e&lSHUFFLE!"),
                            Text.c("&7Your hotbar items shifted!"),
                            5, 30, 10);
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.2f);
                }
            }
        }, 6000L, 6000L).getTaskId(); // Every 5 minutes
        activeTaskIds.add(taskId);
    }

    private void shuffleHotbar(Player player) {
        // This repeats the task's phase check, so a direct call outside RUNNING does nothing.
        if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
            return;

        PlayerInventory inv = player.getInventory();
        ArrayList<ItemStack> hotbarItems = new ArrayList<>();

        // Collect hotbar slots 0-8
        for (int i = 0; i < 9; i++) {
            // Empty slots are collected too, so the list always holds 9 entries and the write-back
            // covers every slot. Items can move into empty slots and empties into filled ones.
            hotbarItems.add(inv.getItem(i));
        }

        // Shuffle the items
        Collections.shuffle(hotbarItems, random);

        // Put them back
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, hotbarItems.get(i));
        }
    }

    // ─── WANTED (Manhunt) ───
    private void startWantedTask() {
        // This task has no phase check of its own. It still picks a target every 4800 ticks (4
        // minutes), but spawnPillagerSquad returns without spawning unless the phase is RUNNING.
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Pick random player

            List<Player> survivalPlayers = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getGameMode() == GameMode.SURVIVAL) {
                    survivalPlayers.add(p);
                }
            }

            if (survivalPlayers.isEmpty())
                return;

            Player target = survivalPlayers.get(random.nextInt(survivalPlayers.size()));
            spawnPillagerSquad(target);
        }, 4800L, 4800L).getTaskId(); // Every 4 minutes
        activeTaskIds.add(taskId);
    }

    private void spawnPillagerSquad(Player target) {
        if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
            return;

        // nextInt(3) gives 0-2, so each squad has 3 to 5 pillagers.
        int count = 3 + random.nextInt(3); // 3-5 pillagers

        for (int i = 0; i < count; i++) {
            // Spawn at 10-15 blocks away in random direction
            double distance = 10 + random.nextDouble() * 5;
            // The distance is 10 to 15 blocks at a uniform angle, so the squad spawns in a ring
            // around the target rather than in one spot.
            double angle = random.nextDouble() * 2 * Math.PI;
            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;

            // The spawn is moved to one block above the highest block in that column. A player
            // under a roof or underground gets pillagers on the surface above.
            Location spawnLoc = target.getLocation().add(offsetX, 0, offsetZ);
            // Adjust Y to ground
            spawnLoc = spawnLoc.getWorld().getHighestBlockAt(spawnLoc).getLocation().add(0, 1, 0);

            Pillager pillager = spawnLoc.getWorld().spawn(spawnLoc, Pillager.class);

            // Target the marked player
            pillager.setTarget(target);
        }

        // Warning title to target
        target.sendTitle(
                Text.c("&c&lMARKED!"),
                Text.c("&7Pillagers are hunting you!"),
                5, 40, 10);
        target.playSound(target.getLocation(), Sound.ENTITY_PILLAGER_AMBIENT, 1.0f, 0.8f);

        // Message to others
        for (Player other : Bukkit.getOnlinePlayers()) {
            // This is a reference comparison. Every other online player gets the message, whatever
            // their game mode.
            if (other != target) {
                other.sendMessage(Text.c("&c⚠ &f" + target.getName() + " &7has been marked by pillagers!"));
            }
        }
    }

    // ─── PHANTOM NIGHT ───
    // Phantoms respawn during night based on time, not individual player spawns
    private void startPhantomTask() {
        // Run every 10 seconds (200 ticks) to check for phantom respawns
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getGameMode() != GameMode.SURVIVAL)
                    continue;

                // This return ends the whole run, not just this player. It is checked only after a
                // survival player is found.
                if (plugin.getGameState().getPhase() != GameState.Phase.RUNNING)
                    return;

                // Only spawn phantoms at night (time between 13000-23000 ticks = night)
                long time = player.getWorld().getTime();
                // Each player's own world time is used, and both 13000 and 23000 count as night.
                // Outside that window, existing phantoms are left alone.
                if (time < 13000 || time > 23000)
                    continue;

                // Count existing phantoms targeting this player
                int phantomCount = 0;
                // Only phantoms in the player's world whose current target is this player are
                // counted. A phantom that lost or switched its target no longer counts, so
                // replacements spawn on each 10-second run until two target the player again.
                for (Phantom entity : player.getWorld().getEntitiesByClass(Phantom.class)) {
                    if (entity.getTarget() == player) {
                        phantomCount++;
                    }
                }

                // Spawn phantoms to maintain 2 per player
                int phantomsNeeded = 2;
                while (phantomCount < phantomsNeeded) {
                    spawnPhantomNear(player);
                    phantomCount++;
                }
            }
        }, 200L, 200L).getTaskId();
        activeTaskIds.add(taskId);
    }

    private void spawnPhantomNear(Player player) {
        // Phantoms spawn 10 to 20 blocks above the player and up to 10 blocks off on X and Z.
        Location spawnLoc = player.getLocation().add(
                (random.nextDouble() - 0.5) * 20,
                10 + random.nextDouble() * 10,
                (random.nextDouble() - 0.5) * 20);
        Phantom phantom = spawnLoc.getWorld().spawn(spawnLoc, Phantom.class);
        phantom.setTarget(player);
    }

    // ═══════════════════════════════════════════════════════════════
    //  DISPLAY
    // ═══════════════════════════════════════════════════════════════

    /**
     * Display the current day's modifier to all players.
     */
    private void displayModifierToAll(int day) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            displayModifierToPlayer(player, day);
        }
    }

    /**
     * Display the current day's modifier to a single player.
     */
    private void displayModifierToPlayer(Player player, int day) {
        // The empty lines and struck-through space lines frame the announcement in chat.
        if (activeModifier == null) {
            player.sendMessage("");
            player.sendMessage(Text.c("&8&m                                        "));
            player.sendMessage(Text.c("  &7&lDay " + day + " &8- &fNo wildcard today"));
            player.sendMessage(Text.c("  &7Get settled in!"));
            player.sendMessage(Text.c("&8&m                                        "));
            player.sendMessage("");
            return;
        }

        String color = switch (activeModifier.getType()) {
            case POSITIVE -> "&a";
            case NEGATIVE -> "&c";
            case CHAOTIC -> "&d";
            default -> "&f";
        };

        String typeLabel = switch (activeModifier.getType()) {
            case POSITIVE -> "&a⬆ BUFF";
            case NEGATIVE -> "&c⬇ DEBUFF";
            case CHAOTIC -> "&d✦ CHAOTIC";
            default -> "&fMODIFIER";
        };

        player.sendMessage("");
        player.sendMessage(Text.c("&8&m                                        "));
        player.sendMessage(Text.c("  &7&lDay " + day + " &8- " + typeLabel));
        player.sendMessage(Text.c("  " + color + "&l" + activeModifier.getDisplayName()));
        player.sendMessage(Text.c("  &7" + getFormattedDescription(activeModifier)));
        player.sendMessage(Text.c("&8&m                                        "));
        player.sendMessage("");
    }

    /**
     * Get formatted description with dynamic placeholders filled in.
     */
    private String getFormattedDescription(Modifier modifier) {
        String desc = modifier.getDescription();
        // Without a rolled piece, the description is returned unformatted, with its "%s" left in.
        if (modifier == Modifier.ALLOW_ARMOR_PIECE && allowedArmorPiece != null) {
            desc = String.format(desc, allowedArmorPiece.getDisplayName());
        }
        return desc;
    }

    /**
     * Get formatted wildcard info string.
     */
    public String getInfoString(int day) {
        if (activeModifier == null) {
            return "&7No wildcard active today.";
        }

        String color = switch (activeModifier.getType()) {
            case POSITIVE -> "&a";
            case NEGATIVE -> "&c";
            case CHAOTIC -> "&d";
            default -> "&f";
        };

        return color + activeModifier.getDisplayName() + " &7- &f" + getFormattedDescription(activeModifier);
    }

    // ═══════════════════════════════════════════════════════════════
    //  ALLOWED ARMOR PIECE (ALLOW_ARMOR_PIECE modifier)
    // ═══════════════════════════════════════════════════════════════

    /**
     * Represents armor pieces that can be crafted when the ALLOW_ARMOR_PIECE
     * modifier is rolled.
     */
    public enum ArmorPiece {
        // Leather
        LEATHER_HELMET("Leather Helmet"),
        LEATHER_CHESTPLATE("Leather Chestplate"),
        LEATHER_LEGGINGS("Leather Leggings"),
        LEATHER_BOOTS("Leather Boots"),
        // Copper
        COPPER_HELMET("Copper Helmet"),
        COPPER_CHESTPLATE("Copper Chestplate"),
        COPPER_LEGGINGS("Copper Leggings"),
        COPPER_BOOTS("Copper Boots"),
        // Iron
        IRON_HELMET("Iron Helmet"),
        IRON_CHESTPLATE("Iron Chestplate"),
        IRON_LEGGINGS("Iron Leggings"),
        IRON_BOOTS("Iron Boots"),
        // Golden
        GOLDEN_HELMET("Golden Helmet"),
        GOLDEN_CHESTPLATE("Golden Chestplate"),
        GOLDEN_LEGGINGS("Golden Leggings"),
        GOLDEN_BOOTS("Golden Boots"),
        // Diamond
        DIAMOND_HELMET("Diamond Helmet"),
        DIAMOND_CHESTPLATE("Diamond Chestplate"),
        DIAMOND_LEGGINGS("Diamond Leggings"),
        DIAMOND_BOOTS("Diamond Boots");

        private final String displayName;

        ArmorPiece(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // Currently allowed armor piece for ALLOW_ARMOR_PIECE modifier
    private ArmorPiece allowedArmorPiece = null;

    /**
     * Get the currently allowed armor piece.
     * 
     * @return The allowed armor piece, or null if not rolled yet
     */
    public ArmorPiece getAllowedArmorPiece() {
        // This is null until the first roll and is not reset when a different modifier is rolled.
        return allowedArmorPiece;
    }

    /**
     * Roll a new random armor piece for the ALLOW_ARMOR_PIECE modifier.
     * Called when a new day starts with this modifier.
     */
    public void rollAllowedArmorPiece() {
        ArmorPiece[] pieces = ArmorPiece.values();
        // The roll is uniform over the 20 pieces, 5% each.
        allowedArmorPiece = pieces[random.nextInt(pieces.length)];
    }

    // ═══════════════════════════════════════════════════════════════
    //  STATE PERSISTENCE
    // ═══════════════════════════════════════════════════════════════

    /**
     * Save wildcard state to config for persistence across restarts.
     * 
     * @param data The YAML configuration to save to
     */
    public void saveState(YamlConfiguration data) {
        // In a YamlConfiguration, setting a path to null removes the key, so no wildcard entries
        // from an earlier day remain.
        if (activeModifier == null) {
            data.set("wildcard.active-modifier", null);
            data.set("wildcard.allowed-armor-piece", null);
        } else {
            // The code name, not the enum constant name, is what gets saved. Renaming a codeName
            // string makes older saves fail to match in loadState, which logs a warning and leaves
            // no modifier active.
            data.set("wildcard.active-modifier", activeModifier.getCodeName());
            if (activeModifier == Modifier.ALLOW_ARMOR_PIECE && allowedArmorPiece != null) {
                // The armor piece is stored by enum name() and read back with valueOf. Renaming an
                // ArmorPiece constant turns an old save into a fresh random roll.
                data.set("wildcard.allowed-armor-piece", allowedArmorPiece.name());
            } else {
                data.set("wildcard.allowed-armor-piece", null);
            }
        }
    }

    /**
     * Load wildcard state from config.
     * 
     * @param data The YAML configuration to load from
     */
    public void loadState(YamlConfiguration data) {
        String modifierCodeName = data.getString("wildcard.active-modifier");
        if (modifierCodeName == null) {
            activeModifier = null;
            allowedArmorPiece = null;
            return;
        }

        // Find the modifier by code name
        activeModifier = null;
        // Linear match on code name. Code names must stay unique, because the first match wins.
        for (Modifier mod : Modifier.values()) {
            if (mod.getCodeName().equals(modifierCodeName)) {
                activeModifier = mod;
                break;
            }
        }

        // An unknown code name leaves no modifier active. It also returns before the armor piece
        // is read, so allowedArmorPiece keeps whatever value it already had.
        if (activeModifier == null) {
            plugin.getLogger().warning("Failed to load wildcard modifier: " + modifierCodeName);
            return;
        }

        // Load allowed armor piece if applicable
        if (activeModifier == Modifier.ALLOW_ARMOR_PIECE) {
            String armorPieceName = data.getString("wildcard.allowed-armor-piece");
            // If ALLOW_ARMOR_PIECE is saved but the armor key is missing, allowedArmorPiece keeps
            // its previous value, possibly null. The description then shows its "%s" unfilled.
            if (armorPieceName != null) {
                try {
                    allowedArmorPiece = ArmorPiece.valueOf(armorPieceName);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Failed to load armor piece: " + armorPieceName);
                    // A saved name that matches no constant is replaced by a new random piece, so
                    // players may see a different piece than before the restart.
                    rollAllowedArmorPiece();
                }
            }
        }

        plugin.getLogger().info("Loaded wildcard modifier: " + activeModifier.getDisplayName());
    }

    /**
     * Restore wildcard effects after a server restart.
     * Applies the persistent effects (potion effects) to all players.
     */
    public void restoreEffectsAfterRestart() {
        if (activeModifier == null)
            return;

        // Check if we should apply wildcards based on current game state
        GameState gameState = plugin.getGameState();

        // Safety checks - we need to be in a valid game state
        if (gameState == null || !gameState.isActive()) {
            return;
        }

        // Check wildcard is enabled
        if (!gameState.isWildcardEnabled()) {
            return;
        }

        // Check we're in a phase where wildcards should be active
        // RUNNING, FROZEN_DAY_END, or PAUSED are valid states
        GameState.Phase phase = gameState.getPhase();
        // The tasks themselves act only in RUNNING. In PAUSED or FROZEN_DAY_END the potion effects
        // are applied and the tasks wait until play resumes.
        if (phase != GameState.Phase.RUNNING &&
                phase != GameState.Phase.FROZEN_DAY_END &&
                phase != GameState.Phase.PAUSED) {
            return;
        }

        // applyModifier also starts the recurring tasks, and nothing here stops tasks already
        // running. This is meant to run once after loadState, not on top of onDayStart or
        // onResume.
        plugin.getLogger().info("Restoring wildcard effects: " + activeModifier.getDisplayName());

        // Apply persistent effects
        applyModifier(activeModifier);
    }
}
