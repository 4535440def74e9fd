/*
 * Checks decay mode, which wears down a player's equipment as ticks pass. The held tool, armor and
 * an off-hand shield lose durability at configured rates. A warning comes before a tool breaks,
 * mining pauses tool wear, and completing the run stops decay. Each test starts a run with rates
 * set through StaminaModeTest.started and reads damage back from item meta.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

class DecayModeTest {

    /**
     * Reads the durability damage from the item's meta; the cast assumes the meta implements
     * Damageable, as it does for the tools, armor and shield used here.
     */
    static int damage(ItemStack item) { return ((Damageable) item.getItemMeta()).getDamage(); }

    @Test
    void heldToolWearsOutWithAWarningAndDecayStopsWhenTheRunIsCompleted() throws Exception {
        // At 5 damage per tick a wooden pickaxe reaches 55 after 11 ticks and breaks on the 12th.
        StandInRun run = StaminaModeTest.started(26, "decay-mode.tool-decay-rate", 5.0);
        Player alice = run.server.getPlayerExact("Alice");
        alice.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE));
        // The added pickaxe lands in the main hand, so one tick of decay shows as 5 damage.
        run.tick(1);
        assertEquals(5, damage(alice.getInventory().getItemInMainHand()));
        run.tick(10);
        assertFalse(run.to("Alice").contains("broke from decay"));
        // The warning must appear before the break message in Alice's chat, and the broken tool
        // leaves her hand empty.
        run.tick(1);
        String got = run.to("Alice");
        assertTrue(got.indexOf("almost broken") >= 0 && got.indexOf("almost broken") < got.indexOf("broke from decay"), got);
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());

        // After completion a fresh pickaxe takes no wear over 20 ticks.
        run.run("naked completed");
        alice.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE));
        run.tick(20);
        assertEquals(0, damage(alice.getInventory().getItemInMainHand()));
    }

    @Test
    void armorShieldUnbreakingFractionsAndMiningPause() throws Exception {
        // A rate of 0.4 per tick accumulates across ticks, so five ticks add up to 2 points on
        // unenchanted items.
        StandInRun run = StaminaModeTest.started(26, "decay-mode.tool-decay-rate", 0.4,
                "decay-mode.armor-decay-rate", 0.4, "decay-mode.shield-decay-rate", 0.4);
        Player alice = run.server.getPlayerExact("Alice"), bob = run.server.getPlayerExact("Bob");
        PlayerInventory inv = alice.getInventory();
        ItemStack leggings = new ItemStack(Material.IRON_LEGGINGS);
        leggings.addEnchantment(Enchantment.UNBREAKING, 1);
        inv.setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        // Armor contents run boots, leggings, chestplate, helmet, so coal ore sits in the helmet
        // slot and the chestplate slot is empty.
        inv.setArmorContents(new ItemStack[] {new ItemStack(Material.IRON_BOOTS), leggings, null, new ItemStack(Material.COAL_ORE)});
        inv.setItemInOffHand(new ItemStack(Material.SHIELD));
        bob.getInventory().setItemInOffHand(new ItemStack(Material.IRON_PICKAXE));
        Block block = alice.getWorld().getBlockAt(0, 64, 1);
        // Starting to damage a block counts as mining, which holds the main-hand pickaxe at 0
        // while armor and shield keep wearing.
        run.server.getPluginManager().callEvent(new BlockDamageEvent(block, alice));

        run.tick(5);
        assertEquals(2, damage(inv.getArmorContents()[0]));
        assertEquals(1, damage(inv.getArmorContents()[1]));
        assertEquals(Material.COAL_ORE, inv.getArmorContents()[3].getType());
        assertEquals(0, damage(inv.getArmorContents()[3]));
        assertEquals(2, damage(inv.getItemInOffHand()));
        // Bob's off-hand pickaxe is not a shield, so it stays undamaged.
        assertEquals(0, damage(bob.getInventory().getItemInOffHand()));
        assertEquals(0, damage(inv.getItemInMainHand()));

        // Breaking the block ends mining, but wear does not resume at once: the pickaxe is still
        // at 0 three ticks later and has worn after ten more.
        run.server.getPluginManager().callEvent(new BlockBreakEvent(block, alice));
        run.tick(3);
        assertEquals(0, damage(inv.getItemInMainHand()));
        run.tick(10);
        int worn = damage(inv.getItemInMainHand());
        assertTrue(worn > 0);

        // A new mining start freezes the tool's damage again, and aborting it lets wear resume.
        run.server.getPluginManager().callEvent(new BlockDamageEvent(block, alice));
        run.tick(10);
        assertEquals(worn, damage(inv.getItemInMainHand()));
        run.server.getPluginManager().callEvent(new BlockDamageAbortEvent(alice));
        run.tick(10);
        assertTrue(damage(inv.getItemInMainHand()) > worn);
    }
}
