/*
 * Drives the /naked menus with clicks on slot numbers and checks what each click changes. Before a
 * run, the setup menu toggles features and settings and starts the run. During a run, the controls
 * menu pauses, resumes, ends or completes it, with a confirmation screen for ending and
 * completing. A player with only the admin permission gets an info view. Feature toggles persist
 * to data.yml and settings to config.yml, and menu clicks come back cancelled.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class GameSetupGUITest {

    private final StandInRun run;
    private final Player alice;

    GameSetupGUITest() throws Exception {
        run = new StandInRun();
        alice = run.join("Alice", true);
        run.join("Bob", false);
    }

    /**
     * Returns the click event so a test can check whether the menu cancelled it.
     */
    private InventoryClickEvent click(Player p, int slot) { return run.server.click(p, slot); }

    private String title(Player p) { return p.getOpenInventory().getTitle(); }

    /**
     * Reads the item type in a slot of the open top menu; it assumes a menu is open and the slot
     * holds an item.
     */
    private Material item(Player p, int slot) { return p.getOpenInventory().getTopInventory().getItem(slot).getType(); }

    @Test
    void setupMenuTogglesFeaturesAndSettingsThenStarts() {
        alice.performCommand("naked");
        assertTrue(title(alice).contains("Naked & Bound"));
        // The emerald block at slot 22 of the main menu is the start button clicked at the end of
        // this test.
        assertEquals(Material.EMERALD_BLOCK, item(alice, 22));
        // A click on slot 4 changes nothing but still comes back cancelled.
        assertTrue(click(alice, 4).isCancelled());

        click(alice, 11);
        assertTrue(title(alice).contains("Features"));
        // Slot 22 in Features toggles Wildcard; its icon turns to an enchanted book and the flag
        // is saved under features.wildcard in data.yml.
        assertTrue(click(alice, 22).isCancelled());
        assertTrue(run.state().isWildcardEnabled());
        assertEquals(Material.ENCHANTED_BOOK, item(alice, 22));
        assertTrue(run.yaml("data.yml").getBoolean("features.wildcard"));
        // Two clicks on slot 26 flip Decay and flip it back, leaving it off.
        click(alice, 26);
        click(alice, 26);
        assertFalse(run.state().isDecayEnabled());
        // Slot 49 goes back to the main menu, whose slot 15 then holds a nether star.
        click(alice, 49);
        assertEquals(Material.NETHER_STAR, item(alice, 15));

        click(alice, 13);
        assertTrue(title(alice).contains("Settings"));
        click(alice, 20);
        click(alice, 24);
        // Slots 20 and 24 in Settings turn golden-apple crafting on and the enchanting table off,
        // and both are written to config.yml.
        assertTrue(run.yaml("config.yml").getBoolean("allow-craft-golden-apples"));
        assertFalse(run.yaml("config.yml").getBoolean("allow-enchanting-table"));
        assertEquals(Material.GOLDEN_APPLE, item(alice, 20));
        click(alice, 49);

        // Starting from the menu closes it and keeps the Wildcard choice in the running game.
        click(alice, 22);
        assertNull(alice.getOpenInventory());
        assertEquals(GameState.Phase.RUNNING, run.state().getPhase());
        assertTrue(run.state().isWildcardEnabled());
    }

    @Test
    void controlsPauseResumeAndConfirmEndOrComplete() {
        run.run("naked start");
        alice.performCommand("naked");
        assertTrue(title(alice).contains("Controls"));
        // During a run /naked opens Controls, where slot 11 pauses and, once paused, shows lime
        // concrete.
        click(alice, 11);
        assertEquals(GameState.Phase.PAUSED, run.state().getPhase());
        alice.performCommand("naked");
        assertEquals(Material.LIME_CONCRETE, item(alice, 11));

        // Slot 13 asks to end the run; on the Confirm screen slot 15 cancels back to Controls and
        // slot 11 confirms.
        click(alice, 13);
        assertTrue(title(alice).contains("Confirm"));
        click(alice, 15);
        assertTrue(title(alice).contains("Controls"));
        assertEquals(GameState.Phase.PAUSED, run.state().getPhase());
        click(alice, 13);
        click(alice, 11);
        run.tick(2);
        // Ending takes effect after a couple of ticks and, unlike completing, sends no Completed
        // message.
        assertEquals(GameState.Phase.STOPPED, run.state().getPhase());
        assertFalse(run.to("Alice").contains("Completed"));

        run.run("naked start");
        alice.performCommand("naked");
        // Slot 15 in Controls completes the run through the same confirmation step.
        click(alice, 15);
        click(alice, 11);
        run.tick(2);
        assertEquals(GameState.Phase.STOPPED, run.state().getPhase());
        assertTrue(run.to("Alice").contains("Completed"));
    }

    @Test
    void ownInventoryClickDoesNothing() {
        alice.getInventory().setItem(22, new ItemStack(Material.APPLE));
        alice.performCommand("naked");
        // Raw slot 27 + 22 lies past the menu's top slots, in Alice's own inventory; the click is
        // cancelled and neither the menu nor the phase changes.
        assertTrue(click(alice, 27 + 22).isCancelled());
        assertTrue(title(alice).contains("Naked & Bound"));
        assertEquals(GameState.Phase.STOPPED, run.state().getPhase());
    }

    @Test
    void closingConfirmationDropsThePendingAction() throws Exception {
        run.run("naked start");
        alice.performCommand("naked");
        click(alice, 13);
        // Reads the private map of pending confirmations by reflection, so this test depends on
        // that field name.
        Field f = GameSetupGUI.class.getDeclaredField("pendingConfirmations");
        f.setAccessible(true);
        Map<?, ?> pending = (Map<?, ?>) f.get(run.plugin.getGameSetupGUI());
        assertEquals(1, pending.size());
        // Closing the confirm screen drops the entry within a few ticks and leaves the run going.
        alice.closeInventory();
        run.tick(3);
        assertTrue(pending.isEmpty());
        assertEquals(GameState.Phase.RUNNING, run.state().getPhase());
    }

    @Test
    void infoViewForAdminWithoutStartPermission() {
        Player carol = run.join("Carol", false);
        carol.grant("zenbevan.nakedbound.admin");
        carol.performCommand("naked");
        // Carol has the admin permission but not the start one, so she gets the Info view, where
        // clicks change nothing.
        assertTrue(title(carol).contains("Info"));
        assertEquals(Material.ENCHANTED_BOOK, item(carol, 13));
        assertEquals(Material.COMPASS, item(carol, 15));
        assertTrue(click(carol, 13).isCancelled());
        assertTrue(title(carol).contains("Info"));

        Player bob = run.server.getPlayerExact("Bob");
        bob.performCommand("naked");
        assertNull(bob.getOpenInventory());
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of times "permission" appears: exactly one refusal message.
        assertEquals(1, run.to("Bob").split("permission", -1).length - 1, "one no-permission message");

        // The console gets usage text instead of a menu.
        assertTrue(String.join("\n", run.say("naked")).contains("Use: /naked info"));
    }
}
