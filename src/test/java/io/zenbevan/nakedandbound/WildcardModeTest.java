/*
 * Covers the Wildcard feature: which day rolls which kind of modifier, and how the chosen modifier
 * is announced, saved and cleared. It also covers how each modifier changes or cancels the game
 * events it handles. Most tests call running, set a modifier on the WildcardController directly,
 * fire a built event through the plugin manager, then read back the event or the world. switchTo
 * goes through pause and resume for modifiers that apply effects or timers. Carol is in creative
 * mode, as a player those effects must skip.
 */
package io.zenbevan.nakedandbound;

import static io.zenbevan.nakedandbound.modes.WildcardController.Modifier.*;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.junit.jupiter.api.Assertions.*;

import io.zenbevan.nakedandbound.modes.WildcardController;
import io.zenbevan.nakedandbound.modes.WildcardController.Modifier;
import io.zenbevan.nakedandbound.modes.WildcardController.ModifierType;
import java.util.*;
import java.util.function.Supplier;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.*;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class WildcardModeTest {
    private StandInRun run;
    private WildcardController wc;
    private Player alice, bob, carol;
    private World world;

    /** Alice (op) and Bob in survival, Wildcard on, a run started and its day-1 roll done. */
    private void running() throws Exception {
        run = new StandInRun();
        alice = run.join("Alice", true);
        bob = run.join("Bob", false);
        carol = run.join("Carol", false);
        carol.setGameMode(GameMode.CREATIVE);
        world = run.server.getWorlds().get(0);
        // Wildcard is switched on in the state directly rather than through the menu.
        run.state().setWildcardEnabled(true);
        run.run("naked start");
        // The day-1 roll lands on the 40th tick after start, as the first test shows, so 40 ticks
        // are run.
        run.tick(40);
        wc = run.plugin.getWildcardController();
    }

    private <E extends Event> E with(Modifier m, E e) {
        // The modifier is set before the event fires, and the same event object comes back so its
        // changed fields can be read.
        wc.setActiveModifier(m);
        run.server.getPluginManager().callEvent(e);
        return e;
    }

    /** The event is cancelled with its modifier on, and not with another one. */
    private void only(Modifier m, Supplier<? extends Event> e) {
        assertTrue(((Cancellable) with(m, e.get())).isCancelled(), m.name());
        // The control is the next modifier in declaration order, wrapping to the first after the
        // last; the supplier gives a new event for each call, so one call's cancel flag never
        // carries into the next.
        Modifier other = Modifier.values()[(m.ordinal() + 1) % Modifier.values().length];
        assertFalse(((Cancellable) with(other, e.get())).isCancelled(), m.name() + " off");
    }

    private <T extends Entity> T spawn(Class<T> type, double x) {
        return world.spawn(new Location(world, x, 65, 0.5), type);
    }

    /** Re-applies a modifier the way a mid-day pause and resume does. */
    private void switchTo(Modifier m) {
        // Forty ticks follow the pause and resume before any check.
        wc.setActiveModifier(m);
        run.run("naked pause");
        run.run("naked resume");
        run.tick(40);
    }

    /** Ticks in daylight, clear of the day's end. */
    private void daylight(int ticks) {
        // Runs in chunks of 1000 ticks and resets the time to 1000 each time, so night and the
        // day's end are never reached; a count under 1000 still runs one full chunk.
        for (int i = 0; i < ticks; i += 1000) {
            world.setTime(1000);
            run.tick(1000);
        }
    }

    /** Ticks in daylight until the player has the effect (effects run out, so it is watched tick by tick). */
    private boolean gets(Player p, PotionEffectType type, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The time is reset every 1000 ticks, and the loop stops on the first tick the effect
            // is seen.
            if (i % 1000 == 0) world.setTime(1000);
            run.tick(1);
            if (p.hasPotionEffect(type)) return true;
        }
        return false;
    }

    private long count(String text) {
        // Counts matching lines, not occurrences within a line.
        return run.server.getLines().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void startShowsNoWildcardUntilDayThreeThenABuffInMessagesAndInfo() throws Exception {
        run = new StandInRun();
        alice = run.join("Alice", true);
        run.join("Bob", false);
        world = run.server.getWorlds().get(0);
        // Wildcard is turned on through the menu this time, as the assertion confirms.
        alice.performCommand("naked");
        run.server.click(alice, 11);
        run.server.click(alice, 22);
        assertTrue(run.state().isWildcardEnabled());
        run.run("naked start");
        // Nothing is announced after 39 ticks; the 40th tick brings the day-1 message, on two
        // lines.
        run.tick(39);
        assertFalse(run.out().contains("No wildcard"));
        run.tick(1);
        assertEquals(2, count("Day 1 - No wildcard today"));
        // Each loop ends a day: time 100 short of 24000, 150 ticks past it, a resume, then 40
        // ticks for the roll.
        for (int day = 2; day <= 3; day++) {
            world.setTime(23900);
            run.tick(150);
            run.run("naked resume");
            run.tick(40);
        }
        assertEquals(2, count("Day 2 - No wildcard today"));
        Modifier m = run.plugin.getWildcardController().getActiveModifier();
        // Day 3 rolls a POSITIVE modifier, announced as a buff with its display name indented by
        // two spaces and shown by info.
        assertEquals(ModifierType.POSITIVE, m.getType());
        assertEquals(2, count("Day 3 - ⬆ BUFF"));
        assertEquals(2, count("  " + m.getDisplayName()));
        assertTrue(String.join("\n", run.say("naked info")).contains("Wildcard: " + m.getDisplayName() + " - "));
    }

    @Test
    void tiersByDayAndBuffsFilteredByConfig() throws Exception {
        run = new StandInRun();
        wc = run.plugin.getWildcardController();
        // 4000 rolls per row; each row gives the day and the expected percentage for each type
        // slot, checked within 4 points.
        int n = 4000;
        int[][] tiers = {{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 100, 0, 0}, {4, 100, 0, 0}, {5, 75, 20, 5}, {8, 75, 20, 5},
                {9, 60, 30, 10}, {12, 60, 30, 10}, {13, 45, 45, 10}, {40, 45, 45, 10}};
        for (int[] tier : tiers) {
            int day = tier[0];
            int[] got = new int[4];
            for (int i = 0; i < n; i++) {
                Modifier m = wc.rollModifier(day);
                // Types map by ordinal minus 1 into slots 0 to 2, and a null roll goes to slot 3.
                // POSITIVE, the day-3 type, lands in slot 0.
                got[m == null ? 3 : m.getType().ordinal() - 1]++;
            }
            // Days 1 and 2 must roll nothing at all.
            if (tier[1] == 0) assertEquals(n, got[3], "day " + day);
            // For example, day 5 expects 75, 20 and 5 percent, which is about 3000, 800 and 200 of
            // the 4000 rolls.
            for (int t = 0; t < 3; t++) assertEquals(tier[t + 1], got[t] * 100.0 / n, 4.0, "day " + day + " type " + t);
        }
        // Only one crafting setting is on in each pass. Allowing crafted armor removes
        // ALLOW_ARMOR_PIECE from the pool, and allowing golden apples removes ALLOW_GOLDEN_APPLES,
        // so 3000 day-3 rolls see 20 modifiers either way.
        for (boolean armor : new boolean[] {true, false}) {
            run.plugin.getConfig().set("allow-crafted-armor", armor);
            run.plugin.getConfig().set("allow-craft-golden-apples", !armor);
            Set<Modifier> seen = new HashSet<>();
            for (int i = 0; i < 3000; i++) seen.add(wc.rollModifier(3));
            assertEquals(!armor, seen.contains(ALLOW_ARMOR_PIECE));
            assertEquals(armor, seen.contains(ALLOW_GOLDEN_APPLES));
            assertEquals(20, seen.size());
        }
    }

    @Test
    void effectsReachSurvivalPlayersSurviveARestartAndEndWithTheRun() throws Exception {
        running();
        // Each effect modifier gives both survival players exactly its one potion effect and Carol
        // none; demanding exactly one effect also proves that switching removes the previous
        // modifier's effect.
        Map<Modifier, PotionEffectType> effects = Map.of(SPEED_BOOST, PotionEffectType.SPEED,
                DOLPHINS_GRACE, PotionEffectType.DOLPHINS_GRACE, JUMP_BOOST, PotionEffectType.JUMP_BOOST,
                STRENGTH, PotionEffectType.STRENGTH, NIGHT_VISION, PotionEffectType.NIGHT_VISION,
                SLOWNESS, PotionEffectType.SLOWNESS, WEAKNESS, PotionEffectType.WEAKNESS);
        effects.forEach((m, type) -> {
            switchTo(m);
            for (Player p : List.of(alice, bob)) {
                assertTrue(p.hasPotionEffect(type), m.name());
                assertEquals(1, p.getActivePotionEffects().size(), m.name());
            }
            assertTrue(carol.getActivePotionEffects().isEmpty());
        });

        // The armor piece is rolled, then stop saves the modifier under wildcard.active-modifier
        // in lower case; after start the same piece is restored and Bob is told on rejoin to craft
        // it.
        wc.setActiveModifier(ALLOW_ARMOR_PIECE);
        wc.rollAllowedArmorPiece();
        String piece = wc.getAllowedArmorPiece().getDisplayName();
        run.stop();
        assertEquals("allow_armor_piece", run.yaml("data.yml").getString("wildcard.active-modifier"));
        run.start();
        bob = run.join("Bob", false);
        run.tick(20);
        wc = run.plugin.getWildcardController();
        assertEquals(piece, wc.getAllowedArmorPiece().getDisplayName());
        assertTrue(run.to("Bob").contains("Craft " + piece + " today."));

        // Night vision is applied again to Bob after a restart, and endgame clears it together
        // with the modifier.
        wc.setActiveModifier(NIGHT_VISION);
        run.stop();
        run.start();
        bob = run.join("Bob", false);
        run.tick(20);
        assertTrue(bob.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        run.run("naked endgame");
        assertTrue(bob.getActivePotionEffects().isEmpty());
        assertNull(run.plugin.getWildcardController().getActiveModifier());
    }

    @Test
    void damageRulesFollowTheDaysModifier() throws Exception {
        running();
        // Each row is modifier, cause and the final damage of a 2-point hit, with a cancelled
        // event read as 0. For example, DOUBLE_FIRE_DAMAGE turns 2 lava points into 4, while
        // causes outside a modifier's own stay at 2.
        Object[][] cases = {
                {FEATHER_FALLING, FALL, 0.0}, {FEATHER_FALLING, FIRE, 2.0},
                {FIRE_IMMUNITY, FIRE, 0.0}, {FIRE_IMMUNITY, FIRE_TICK, 0.0},
                {FIRE_IMMUNITY, LAVA, 0.0}, {FIRE_IMMUNITY, HOT_FLOOR, 0.0},
                {FIRE_IMMUNITY, FALL, 2.0}, {NO_DROWNING, DROWNING, 0.0},
                {POISON_IMMUNITY, POISON, 0.0}, {POISON_IMMUNITY, WITHER, 0.0},
                {POISON_IMMUNITY, DROWNING, 2.0}, {DOUBLE_FIRE_DAMAGE, LAVA, 4.0},
                {DOUBLE_FIRE_DAMAGE, FALL, 2.0}, {DOUBLE_FALL_DAMAGE, FALL, 4.0}};
        for (Object[] c : cases) {
            wc.setActiveModifier((Modifier) c[0]);
            EntityDamageEvent e = run.server.hurt(bob, 2, (DamageCause) c[1]);
            assertEquals((double) c[2], e.isCancelled() ? 0.0 : e.getFinalDamage(), c[0] + " " + c[1]);
        }
        // The thrown potion serves as the projectile damager; arrow immunity cancels its hit but
        // not a creeper's melee hit.
        Entity arrow = spawn(ThrownPotion.class, 3);
        Creeper creeper = spawn(Creeper.class, 5.5);
        only(ARROW_IMMUNITY, () -> new EntityDamageByEntityEvent(arrow, bob, PROJECTILE, 3));
        assertFalse(with(ARROW_IMMUNITY, new EntityDamageByEntityEvent(creeper, bob, ENTITY_ATTACK, 3)).isCancelled());

        // With FIRE_ASPECT, a hit from Alice sets the creeper burning for 100 ticks and pushes it
        // 0.5 along x and 0.3 up.
        with(FIRE_ASPECT, new EntityDamageByEntityEvent(alice, creeper, ENTITY_ATTACK, 2));
        assertEquals(100, creeper.getFireTicks());
        assertEquals(0.5, creeper.getVelocity().getX(), 1e-9);
        assertEquals(0.3, creeper.getVelocity().getY(), 1e-9);

        // NO_KNOCKBACK acts on the tick after a hit: Bob's horizontal velocity is zeroed and the
        // vertical 0.3 is kept.
        with(NO_KNOCKBACK, new EntityDamageByEntityEvent(creeper, bob, ENTITY_ATTACK, 1));
        bob.setVelocity(new Vector(0.4, 0.3, -0.4));
        run.tick(1);
        assertEquals(0.0, bob.getVelocity().getX());
        assertEquals(0.0, bob.getVelocity().getZ());
        assertEquals(0.3, bob.getVelocity().getY());
    }

    @Test
    void mobAndOreDropRules() throws Exception {
        running();
        Creeper mob = spawn(Creeper.class, 4);
        // Rows are modifier, dying entity, and the expected drop count and XP from one arrow and
        // 10 XP. No drops clears both for a mob, double drops gives 2 items but keeps 10 XP, and a
        // dying player is left alone.
        Object[][] deaths = {{NO_MOB_DROPS, mob, 0, 0}, {DOUBLE_MOB_DROPS, mob, 2, 10}, {NO_MOB_DROPS, bob, 1, 10}};
        for (Object[] d : deaths) {
            EntityDeathEvent e = with((Modifier) d[0], new EntityDeathEvent((LivingEntity) d[1],
                    new ArrayList<>(List.of(new ItemStack(Material.ARROW))), 10));
            assertEquals(d[2], e.getDrops().size(), d[0].toString());
            assertEquals(d[3], e.getDroppedExp(), d[0].toString());
        }
        LivingEntity zombie = (LivingEntity) run.server.spawnBeside(bob.getLocation(), "ZOMBIE");
        // The zombie's 5 XP is doubled only once, to 10, when collected; doubling at both the
        // death and the pickup would give 20.
        EntityDeathEvent death = with(DOUBLE_XP, new EntityDeathEvent(zombie, new ArrayList<>(), 5));
        assertEquals(10, with(DOUBLE_XP, new PlayerExpChangeEvent(bob, death.getDroppedExp())).getAmount());
        // The explosion is logged on the next tick, not inside the death event.
        with(EXPLOSIVE_DEATHS, new EntityDeathEvent(mob, new ArrayList<>(), 0));
        assertEquals(0, count("explosion"));
        run.tick(1);
        assertEquals(1, count("explosion"));

        Block block = world.getBlockAt(2, 64, 2);
        ItemStack pick = new ItemStack(Material.IRON_PICKAXE);
        alice.getInventory().setItemInMainHand(pick);
        // Rows are modifier, broken block, expected size of the drop list and extra item entities.
        // Ores need silk touch, double ore drops spawns one extra item outside the list, and other
        // blocks are untouched.
        Object[][] ores = {{SILK_TOUCH_ONLY, Material.IRON_ORE, 0, 0}, {SILK_TOUCH_ONLY, Material.GRASS_BLOCK, 1, 0},
                {DOUBLE_ORE_DROPS, Material.DIAMOND_ORE, 1, 1}, {DOUBLE_ORE_DROPS, Material.GRASS_BLOCK, 1, 0}};
        for (Object[] o : ores) {
            int before = world.getEntitiesByClass(Item.class).size();
            List<Item> items = new ArrayList<>(List.of(world.dropItemNaturally(block.getLocation(), new ItemStack(Material.PAPER))));
            with((Modifier) o[0], new BlockDropItemEvent(block, new BlockState((Material) o[1]), alice, items));
            assertEquals(o[2], items.size(), o[0] + " " + o[1]);
            // dropItemNaturally itself adds one entity, hence the minus 1.
            assertEquals(o[3], world.getEntitiesByClass(Item.class).size() - before - 1, o[0] + " " + o[1]);
        }
        // With silk touch on the pick, the ore's drop stays.
        pick.addEnchantment(Enchantment.SILK_TOUCH, 1);
        List<Item> items = new ArrayList<>(List.of(world.dropItemNaturally(block.getLocation(), new ItemStack(Material.IRON_ORE))));
        with(SILK_TOUCH_ONLY, new BlockDropItemEvent(block, new BlockState(Material.IRON_ORE), alice, items));
        assertEquals(1, items.size());
    }

    @Test
    void refusedActionsAndChangedAmounts() throws Exception {
        running();
        Block spot = world.getBlockAt(1, 65, 1);
        for (Material light : List.of(Material.TORCH, Material.LANTERN)) {
            spot.setType(light);
            only(NO_TORCHES, () -> new BlockPlaceEvent(spot, bob));
        }
        spot.setType(Material.CHEST);
        assertFalse(with(NO_TORCHES, new BlockPlaceEvent(spot, bob)).isCancelled());
        only(NO_FURNACES, () -> new FurnaceSmeltEvent(spot, new ItemStack(Material.IRON_ORE), new ItemStack(Material.PAPER)));
        only(NO_ENCHANTING, () -> new EnchantItemEvent(bob, new ItemStack(Material.BOOK)));
        only(NO_SPRINT, () -> new PlayerToggleSprintEvent(bob, true));
        // Only starting a sprint is refused; stopping one goes through.
        assertFalse(with(NO_SPRINT, new PlayerToggleSprintEvent(bob, false)).isCancelled());
        Boat boat = spawn(Boat.class, 2);
        AbstractHorse horse = spawn(AbstractHorse.class, 3);
        only(NO_BOATS, () -> new VehicleEnterEvent(boat, bob));
        only(NO_ANIMALS, () -> new VehicleEnterEvent(horse, bob));
        only(NO_RANGED, () -> new EntityShootBowEvent(alice));
        Creeper creeper = spawn(Creeper.class, 4);
        only(NO_CREEPER_EXPLOSIONS, () -> new ExplosionPrimeEvent(creeper));
        only(UNBREAKABLE_TOOLS, () -> new PlayerItemDamageEvent(bob, new ItemStack(Material.IRON_AXE), 1));
        // FRAGILE_TOOLS doubles tool wear, from 3 to 6.
        assertEquals(6, with(FRAGILE_TOOLS, new PlayerItemDamageEvent(bob, new ItemStack(Material.IRON_AXE), 3)).getDamage());
        // Targeting under another modifier leaves the default fuse of 30 ticks;
        // SHORT_FUSE_CREEPERS cuts it to 10.
        with(SPEED_BOOST, new EntityTargetEvent(creeper, bob));
        assertEquals(30, creeper.getMaxFuseTicks());
        with(SHORT_FUSE_CREEPERS, new EntityTargetEvent(creeper, bob));
        assertEquals(10, creeper.getMaxFuseTicks());

        // NO_TOOL_CRAFTING clears the result for the pickaxe, sword and bow but not for the torch;
        // NO_FURNACES never touches crafting.
        for (Material tool : List.of(Material.IRON_PICKAXE, Material.WOODEN_SWORD, Material.BOW, Material.TORCH)) {
            for (Modifier m : List.of(NO_TOOL_CRAFTING, NO_FURNACES)) {
                CraftingInventory table = new CraftingInventory(null);
                table.setResult(new ItemStack(tool));
                with(m, new PrepareItemCraftEvent(table, new Recipe(new ItemStack(tool))));
                assertEquals(m == NO_TOOL_CRAFTING && tool != Material.TORCH, table.getResult() == null, m + " " + tool);
            }
        }

        // Food starts at 10, so each event's new level is a gain or loss from 10.
        bob.setFoodLevel(10);
        only(NO_HUNGER_DRAIN, () -> new FoodLevelChangeEvent(bob, 9));
        // Double food doubles the gain and caps at 20: 14 gives 18, and 16 gives 22, capped to 20;
        // a drop to 9 is left alone. Half food halves the gain, so 15 gives 12, with the 2.5
        // rounded down.
        Object[][] food = {{DOUBLE_FOOD, 14, 18}, {DOUBLE_FOOD, 16, 20}, {DOUBLE_FOOD, 9, 9}, {HALF_FOOD, 15, 12}};
        for (Object[] f : food) {
            assertEquals(f[2], with((Modifier) f[0], new FoodLevelChangeEvent(bob, (int) f[1])).getFoodLevel());
        }
        // 7 XP doubles to 14 and halves to 3, rounded down; an unrelated modifier leaves it at 7.
        assertEquals(14, with(DOUBLE_XP, new PlayerExpChangeEvent(bob, 7)).getAmount());
        assertEquals(3, with(HALF_XP, new PlayerExpChangeEvent(bob, 7)).getAmount());
        assertEquals(7, with(DOUBLE_FOOD, new PlayerExpChangeEvent(bob, 7)).getAmount());

        // 10 points off the 40-point pool leave 30, and the refused golden apple must not raise
        // it.
        run.server.hurt(bob, 10, CUSTOM);
        run.tick(2);
        bob.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 2));
        wc.setActiveModifier(NO_GOLDEN_APPLES);
        assertTrue(run.server.eat(bob, Material.GOLDEN_APPLE).isCancelled());
        run.tick(2);
        assertEquals(30.0, run.state().getCurrentHealthPoints());
        // With wildcard on, milk is refused even with no modifier set; turning the feature off
        // lets milk through and also lifts NO_TORCHES.
        wc.setActiveModifier(null);
        assertTrue(run.server.eat(bob, Material.MILK_BUCKET).isCancelled());
        run.state().setWildcardEnabled(false);
        assertFalse(run.server.eat(bob, Material.MILK_BUCKET).isCancelled());
        spot.setType(Material.TORCH);
        assertFalse(with(NO_TORCHES, new BlockPlaceEvent(spot, bob)).isCancelled());
    }

    @Test
    void recurringModifiersActOnTheirPeriodsAndStopWithTheRun() throws Exception {
        running();
        // Darkness reaches Alice within one day of daylight ticks, and Bob has it on the same
        // tick.
        switchTo(RANDOM_DARKNESS);
        assertTrue(gets(alice, PotionEffectType.DARKNESS, 24000) && bob.hasPotionEffect(PotionEffectType.DARKNESS));

        // Lightning strikes at least once in 12000 daylight ticks.
        switchTo(RANDOM_LIGHTNING);
        daylight(12000);
        assertTrue(count("lightning strikes") > 0);

        // Levitation reaches Bob together with at least one new title.
        switchTo(TIME_TO_FLY);
        long titles = count("[Bob title]");
        assertTrue(gets(bob, PotionEffectType.LEVITATION, 24000));
        assertTrue(count("[Bob title]") > titles);

        // Nine distinct hotbar items, so a shuffle shows as a new order of the same set.
        List<Material> hotbar = List.of(Material.BOW, Material.APPLE, Material.ARROW, Material.BOOK, Material.PAPER,
                Material.COMPASS, Material.SHIELD, Material.SHEARS, Material.TORCH);
        for (int i = 0; i < 9; i++) alice.getInventory().setItem(i, new ItemStack(hotbar.get(i)));
        switchTo(INVENTORY_SHUFFLE);
        world.setTime(1000);
        // Nothing happens on the 5999th tick after the switch; the 6000th shuffles and logs
        // SHUFFLE! on two lines.
        run.tick(5999);
        assertEquals(0, count("SHUFFLE!"));
        run.tick(1);
        assertEquals(2, count("SHUFFLE!"));
        List<Material> now = new ArrayList<>();
        for (int i = 0; i < 9; i++) now.add(alice.getInventory().getItem(i).getType());
        assertNotEquals(hotbar, now);
        assertEquals(new HashSet<>(hotbar), new HashSet<>(now));

        switchTo(WANTED);
        world.setTime(1000);
        // Pillagers appear on the 4800th tick: 3 to 5, all targeting one marked player, who is
        // told MARKED! while the other player hears who was marked.
        run.tick(4799);
        assertTrue(world.getEntitiesByClass(Pillager.class).isEmpty());
        run.tick(1);
        Collection<Pillager> squad = world.getEntitiesByClass(Pillager.class);
        assertTrue(squad.size() >= 3 && squad.size() <= 5);
        Player marked = (Player) squad.iterator().next().getTarget();
        assertTrue(squad.stream().allMatch(p -> p.getTarget() == marked));
        assertTrue(run.to(marked.getName()).contains("MARKED!"));
        assertTrue(run.to(marked == alice ? "Bob" : "Alice").contains(marked.getName() + " has been marked by pillagers!"));

        switchTo(PHANTOM_NIGHT);
        // At night (time 14000), 400 ticks bring two phantoms targeting each player.
        world.setTime(14000);
        run.tick(400);
        for (Player p : List.of(alice, bob)) {
            assertEquals(2, world.getEntitiesByClass(Phantom.class).stream().filter(f -> f.getTarget() == p).count());
        }
        // Endgame clears the modifier, and the phantoms are removed by hand so the next check sees
        // only new ones.
        run.run("naked endgame");
        assertNull(wc.getActiveModifier());
        world.getEntitiesByClass(Phantom.class).forEach(Entity::remove);
        long none = count("Day 1 - No wildcard today");
        // A new start adds three more "No wildcard" lines for day 1, and no phantoms come at
        // night, so nothing carries over from the last run.
        run.run("naked start");
        run.tick(40);
        assertEquals(none + 3, count("Day 1 - No wildcard today"));
        world.setTime(14000);
        run.tick(400);
        assertTrue(world.getEntitiesByClass(Phantom.class).isEmpty());
        assertNull(wc.getActiveModifier());
    }
}
