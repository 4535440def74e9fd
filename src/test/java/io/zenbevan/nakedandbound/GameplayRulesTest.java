/*
 * Checks the rule listeners by firing Bukkit events at Bob and reading whether they come back
 * cancelled and which configured messages he got. Pause and every freeze hold movement and flight
 * but not head turns. While paused, world actions are blocked; while stopped, none are. Crafting
 * golden apples and armor follows the config and the active Wildcard modifier. Enchanting,
 * crafters, beds, potions, feeding golden apples and beacon regeneration are restricted.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import io.zenbevan.nakedandbound.modes.WildcardController;
import io.zenbevan.nakedandbound.modes.WildcardController.Modifier;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class GameplayRulesTest {
    private StandInRun r;
    private Player bob;

    private void join() throws Exception {
        r = new StandInRun();
        r.join("Alice", true);
        bob = r.join("Bob", false);
    }

    /**
     * Dispatches the event to registered listeners and returns its cancel flag; the event must be
     * Cancellable or the cast throws.
     */
    private boolean fire(Event e) {
        r.server.getPluginManager().callEvent(e);
        return ((Cancellable) e).isCancelled();
    }

    /**
     * Sets the block at (x, 65, 2) in the first world to m, so repeated calls at the same x
     * replace each other.
     */
    private Block block(Material m, int x) {
        Block b = r.server.getWorlds().get(0).getBlockAt(x, 65, 2);
        b.setType(m);
        return b;
    }

    /**
     * Right-clicks a block of m at x = 2 with a null item, which is how containers, tables and
     * beds are opened here.
     */
    private boolean rightClick(Material m) {
        return fire(new PlayerInteractEvent(bob, Action.RIGHT_CLICK_BLOCK, null, block(m, 2)));
    }

    /** Whether Bob received the configured message since line {@code from}. */
    private boolean told(int from, String key) {
        // The configured message has its colour codes translated by Text.c and then stripped, so
        // it compares as plain text. Only lines from index `from` onward that start with [Bob]
        // count.
        String msg = ChatColor.stripColor(Text.c(r.plugin.getConfig().getString("messages." + key)));
        return r.server.getLines().subList(from, r.server.getLines().size()).stream()
                .anyMatch(l -> l.startsWith("[Bob]") && l.contains(msg));
    }

    @Test
    void pauseHoldsPlayersAndTheWorldUntilResume() throws Exception {
        join();
        r.run("naked start");
        r.run("naked pause");
        Location at = bob.getLocation();
        r.server.move(bob, at.clone().add(4, 0, 4));
        // While paused the move is reverted, so Bob's x does not change.
        assertEquals(at.getX(), bob.getLocation().getX());
        assertTrue(fire(new BlockBreakEvent(block(Material.GRASS_BLOCK, 2), bob)));
        // Recording the line count here limits told to messages sent after this point.
        int from = r.server.getLines().size();
        assertTrue(r.server.eat(bob, Material.APPLE).isCancelled());
        assertTrue(told(from, "cant-eat-while-paused"));

        r.run("naked resume");
        r.server.move(bob, at.clone().add(4, 0, 4));
        assertEquals(at.getX() + 4, bob.getLocation().getX());
        assertFalse(fire(new BlockBreakEvent(block(Material.GRASS_BLOCK, 2), bob)));
    }

    /** Moves Bob one block and turns his head, toggles flight; checks the freeze holds or not. */
    private void assertFrozen(boolean frozen) {
        Location at = bob.getLocation();
        r.server.move(bob, at.clone().add(1, 0, 0));
        assertEquals(frozen, bob.getLocation().getX() == at.getX());
        assertEquals(frozen, fire(new PlayerToggleFlightEvent(bob)));
        Location turn = bob.getLocation();
        turn.setYaw(turn.getYaw() + 90);
        r.server.move(bob, turn);
        // Head turns pass in every state, frozen or not.
        assertEquals(turn.getYaw(), bob.getLocation().getYaw());
    }

    @Test
    void everyFrozenStateHoldsMovesAndFlightButNotHeadTurns() throws Exception {
        join();
        assertFrozen(false);
        r.run("naked start");
        assertFrozen(false);
        r.run("naked freeze");
        assertFrozen(true);
        r.run("naked unfreeze");
        assertFrozen(false);
        r.run("naked pause");
        assertFrozen(true);
        r.run("naked resume");
        assertFrozen(false);

        // The time set here plus 200 ticks ends the day, and the day-end phase freezes like the
        // others.
        r.server.getWorlds().get(0).setTime(23900);
        r.tick(200);
        assertSame(GameState.Phase.FROZEN_DAY_END, r.state().getPhase());
        assertFrozen(true);
        r.run("naked resume");
        // A lethal fall fails the mission, and the failed phase holds movement too.
        r.server.hurt(bob, 100, DamageCause.FALL);
        assertSame(GameState.Phase.FAILED, r.state().getPhase());
        assertFrozen(true);
    }

    /** Break, place, opening each container, damage, eating and drinking: which were cancelled. */
    private List<Boolean> worldActions() {
        // Fifteen results in order: break, place, ten container opens, fall damage, eating an
        // apple, drinking a potion.
        List<Boolean> out = new ArrayList<>();
        out.add(fire(new BlockBreakEvent(block(Material.GRASS_BLOCK, 2), bob)));
        out.add(fire(new BlockPlaceEvent(block(Material.GRASS_BLOCK, 3), bob)));
        for (Material m : List.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.FURNACE,
                Material.HOPPER, Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.DISPENSER,
                Material.DROPPER, Material.BREWING_STAND)) {
            out.add(rightClick(m));
        }
        out.add(r.server.hurt(bob, 2, DamageCause.FALL).isCancelled());
        out.add(r.server.eat(bob, Material.APPLE).isCancelled());
        out.add(r.server.eat(bob, Material.POTION).isCancelled());
        return out;
    }

    @Test
    void worldActionsAreBlockedWhileNotRunningAndNeverWhileStopped() throws Exception {
        join();
        // Before the run starts nothing is cancelled, potions included.
        assertFalse(worldActions().contains(true));
        r.run("naked start");
        r.run("naked pause");
        int from = r.server.getLines().size();
        double health = bob.getHealth();
        List<Boolean> paused = worldActions();
        // While paused every action is cancelled, the fall takes no health, and eating sends the
        // paused message.
        assertFalse(paused.contains(false), paused.toString());
        assertEquals(health, bob.getHealth());
        assertTrue(told(from, "cant-eat-while-paused"));
        // Right-clicking a block that is not a container is left alone even while paused.
        assertFalse(rightClick(Material.GRASS_BLOCK));

        r.run("naked resume");
        assertFalse(rightClick(Material.CHEST));
        assertFalse(fire(new BlockPlaceEvent(block(Material.GRASS_BLOCK, 3), bob)));
    }

    /**
     * Holds the grid from the latest crafts call.
     */
    private CraftingInventory grid;

    /** The host's crafting: the grid shows the recipe's result, then the player takes it. */
    private boolean crafts(Material m) {
        // Builds a grid showing the recipe's result and lets the prepare listeners clear it. It
        // then fires the craft as if Bob took the result.
        grid = new CraftingInventory(null);
        Recipe recipe = new Recipe(new ItemStack(m));
        grid.setResult(recipe.getResult());
        r.server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, recipe));
        boolean shown = grid.getResult() != null && grid.getResult().getType() == m;
        boolean taken = !fire(new CraftItemEvent(recipe, bob.openInventory(grid)));
        // The preview and the craft must agree, so no item is shown but then refused, or hidden
        // but still craftable.
        assertEquals(shown, taken, m.name());
        return taken;
    }

    @Test
    void goldenAppleAndArmorCraftingFollowTheSettingsAndTheWildcard() throws Exception {
        join();
        r.run("naked start");
        int from = r.server.getLines().size();
        // With default settings both golden apples and crafted armor are refused with their
        // messages, while a diamond sword crafts as usual.
        assertFalse(crafts(Material.GOLDEN_APPLE));
        assertTrue(told(from, "golden-apple-disabled"));
        assertFalse(crafts(Material.ENCHANTED_GOLDEN_APPLE));
        assertFalse(crafts(Material.IRON_CHESTPLATE));
        assertTrue(told(from, "armor-disabled"));
        assertTrue(crafts(Material.DIAMOND_SWORD));

        WildcardController wc = r.plugin.getWildcardController();
        r.state().setWildcardEnabled(true);
        // ALLOW_GOLDEN_APPLES lifts the ban on both kinds of apple but leaves armor banned.
        wc.setActiveModifier(Modifier.ALLOW_GOLDEN_APPLES);
        assertTrue(crafts(Material.GOLDEN_APPLE));
        assertTrue(crafts(Material.ENCHANTED_GOLDEN_APPLE));
        assertFalse(crafts(Material.IRON_CHESTPLATE));

        wc.setActiveModifier(Modifier.ALLOW_ARMOR_PIECE);
        wc.rollAllowedArmorPiece();
        // The rolled armor piece's name matches a Material name, so valueOf turns it into the item
        // to craft.
        Material allowed = Material.valueOf(wc.getAllowedArmorPiece().name());
        assertTrue(crafts(allowed));
        // Any other piece stays banned: leather boots are the check unless they were rolled, in
        // which case iron boots are.
        assertFalse(crafts(allowed == Material.LEATHER_BOOTS ? Material.IRON_BOOTS : Material.LEATHER_BOOTS));
        // Setting a new modifier replaces the apple allowance, so golden apples are refused again.
        assertFalse(crafts(Material.GOLDEN_APPLE));

        // With no modifier, the two config switches alone allow both.
        wc.setActiveModifier(null);
        r.plugin.getConfig().set("allow-craft-golden-apples", true);
        r.plugin.getConfig().set("allow-crafted-armor", true);
        assertTrue(crafts(Material.GOLDEN_APPLE));
        assertTrue(crafts(Material.IRON_CHESTPLATE));
    }

    private Inventory container(Material m, int x) {
        Block b = block(m, x);
        // A 5-slot inventory whose holder reports the block, so listeners can see which block the
        // inventory belongs to.
        return new Inventory(new BlockInventoryHolder() {
            @Override public Block getBlock() { return b; }
            @Override public Inventory getInventory() { return null; }
        }, 5, m.name());
    }

    @Test
    void enchantingCraftersTheirHoppersAndBedsAreBlocked() throws Exception {
        join();
        r.run("naked start");
        int from = r.server.getLines().size();
        // The enchanting table is allowed by default and refused once its config switch is off;
        // the crafter is refused with its own message.
        assertFalse(rightClick(Material.ENCHANTING_TABLE));
        r.plugin.getConfig().set("allow-enchanting-table", false);
        assertTrue(rightClick(Material.ENCHANTING_TABLE));
        assertTrue(told(from, "enchanting-disabled"));
        assertTrue(rightClick(Material.CRAFTER));
        assertTrue(told(from, "crafter-disabled"));

        Inventory crafter = container(Material.CRAFTER, 5);
        Inventory hopper = container(Material.HOPPER, 6);
        Inventory chest = container(Material.CHEST, 7);
        ItemStack apple = new ItemStack(Material.APPLE);
        // Hoppers can move items neither into nor out of a crafter, but a hopper-to-chest move
        // passes.
        assertTrue(fire(new InventoryMoveItemEvent(hopper, apple, crafter)));
        assertTrue(fire(new InventoryMoveItemEvent(crafter, apple, hopper)));
        assertFalse(fire(new InventoryMoveItemEvent(hopper, apple, chest)));

        // Right-clicking a bed is refused, and Bob's time since rest is reset to 0 with a message.
        bob.setStatistic(Statistic.TIME_SINCE_REST, 80000);
        assertTrue(rightClick(Material.RED_BED));
        assertEquals(0, bob.getStatistic(Statistic.TIME_SINCE_REST));
        assertTrue(told(from, "insomnia-reset"));
    }

    @Test
    void potionsSplashesAnimalApplesAndBeaconRegenerationAreRefused() throws Exception {
        join();
        r.run("naked start");
        int from = r.server.getLines().size();
        assertTrue(r.server.eat(bob, Material.POTION).isCancelled());
        assertTrue(told(from, "potions-disabled"));
        // Thrown splash and lingering potions are cancelled at launch.
        for (Material m : List.of(Material.SPLASH_POTION, Material.LINGERING_POTION)) {
            ThrownPotion thrown = new ThrownPotion();
            thrown.setShooter(bob);
            thrown.setItem(new ItemStack(m));
            assertTrue(fire(new ProjectileLaunchEvent(thrown)), m.name());
        }

        // Feeding a cow a plain apple is allowed, but a golden apple is refused with a chat
        // message, seen as Bob's chat text growing.
        Animals cow = r.server.getWorlds().get(0).spawn(bob.getLocation(), Animals.class);
        bob.getInventory().setItemInMainHand(new ItemStack(Material.APPLE));
        assertFalse(fire(new PlayerInteractEntityEvent(bob, cow, EquipmentSlot.HAND)));
        int before = r.to("Bob").length();
        bob.getInventory().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE));
        assertTrue(fire(new PlayerInteractEntityEvent(bob, cow, EquipmentSlot.HAND)));
        assertTrue(r.to("Bob").length() > before);

        EntityPotionEffectEvent.Cause beacon = EntityPotionEffectEvent.Cause.BEACON;
        // Only regeneration from a beacon is refused; beacon speed and regeneration from a drunk
        // potion pass this check.
        assertTrue(fire(new EntityPotionEffectEvent(bob, PotionEffectType.REGENERATION, beacon)));
        assertFalse(fire(new EntityPotionEffectEvent(bob, PotionEffectType.SPEED, beacon)));
        assertFalse(fire(new EntityPotionEffectEvent(bob, PotionEffectType.REGENERATION,
                EntityPotionEffectEvent.Cause.POTION_DRINK)));
    }
}
