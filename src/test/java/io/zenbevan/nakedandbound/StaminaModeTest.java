/*
 * Exercises stamina, which is shown on a green boss bar. Walking, jumping and a full inventory
 * drain it, while a vehicle or rest refills it. Low or empty stamina slows the player, adds
 * fatigue and darkness, refuses sprinting and hurts the shared pool. Every test goes through
 * started, which saves the survival-mode keys and restarts the server so the plugin loads them,
 * then enables the feature in the menu and starts a run. Step moves a player and ticks once, so
 * each move is handled on its own.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class StaminaModeTest {

    /** A run folder whose config.yml has the given survival-mode values, with Stamina turned on in the menu and a run started. */
    static StandInRun started(int featureSlot, Object... keyValues) throws Exception {
        StandInRun run = new StandInRun();
        for (int i = 0; i < keyValues.length; i += 2) run.plugin.getConfig().set((String) keyValues[i], keyValues[i + 1]);
        run.plugin.saveConfig();
        // The restart makes the plugin read the saved survival-mode values when it loads.
        run.stop();
        run.start();
        Player alice = run.join("Alice", true);
        run.join("Bob", false);
        // Alice, the operator, opens the menu and clicks slot 11 and then the feature slot before
        // the run starts.
        alice.performCommand("naked");
        run.server.click(alice, 11);
        run.server.click(alice, featureSlot);
        alice.closeInventory();
        run.run("naked start");
        return run;
    }

    static BossBar bar(StandInRun run, Player p) {
        // The stamina bar is told apart from the run's own bar by its GREEN colour; null when the
        // player has none.
        return run.server.getBossBars(p).stream().filter(b -> b.getColor() == BarColor.GREEN).findFirst().orElse(null);
    }

    /**
     * Scales progress from 0..1 to the 0..100 stamina range.
     */
    static double stamina(StandInRun run, Player p) { return bar(run, p).getProgress() * 100; }

    static void step(StandInRun run, Player p, double x, double y) {
        run.server.move(p, new Location(p.getWorld(), x, y, 0));
        run.tick(1);
    }

    static int fatigue(Player p) {
        // Returns the mining fatigue amplifier (0 for level I, 1 for level II), or -1 when the
        // effect is absent.
        return p.hasPotionEffect(PotionEffectType.MINING_FATIGUE) ? p.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier() : -1;
    }

    @Test
    void walkingDrainsToLowThenExhaustionHurtsTheSharedPool() throws Exception {
        // Walking drains 30 per block; exhaustion damage has no delay and a 60-second interval, so
        // only one hit lands during the test.
        StandInRun run = started(24, "survival-mode.walk-drain", 30.0,
                "survival-mode.exhaustion-damage-delay-seconds", 0, "survival-mode.exhaustion-damage-interval-seconds", 60);
        Player alice = run.server.getPlayerExact("Alice"), bob = run.server.getPlayerExact("Bob");
        run.tick(5);
        assertTrue(bar(run, alice).getTitle().contains("OK") && bar(run, alice).getTitle().contains("100/100"));
        assertNotNull(bar(run, bob));

        // One block, from x 0 to 1, costs 30: 100 becomes 70.
        step(run, alice, 1, 65);
        assertEquals(70, stamina(run, alice), 1e-9);
        step(run, alice, 2, 65);
        step(run, alice, 3, 65);
        run.tick(4);
        assertTrue(bar(run, alice).getTitle().contains("LOW"), bar(run, alice).getTitle());
        assertEquals(0.2f, alice.getWalkSpeed(), 1e-6);
        assertEquals(0, fatigue(alice));
        assertFalse(alice.hasPotionEffect(PotionEffectType.DARKNESS));

        // The fourth block empties it. EXHAUSTED slows walking from 0.2 to 0.05, raises fatigue to
        // level II, adds darkness and takes 1 point from the shared pool (40 to 39), recorded in
        // the exhaustion bucket.
        step(run, alice, 4, 65);
        run.tick(5);
        assertEquals(0, stamina(run, alice), 1e-9);
        assertTrue(bar(run, alice).getTitle().contains("EXHAUSTED"), bar(run, alice).getTitle());
        assertEquals(0.05f, alice.getWalkSpeed(), 1e-6);
        assertEquals(1, fatigue(alice));
        assertTrue(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertEquals(39.0, run.state().getCurrentHealthPoints(), 1e-9);
        assertEquals(39.0, bob.getHealth(), 1e-9);
        assertEquals(1.0, run.state().getDamageBucketPoints("exhaustion"), 1e-9);
    }

    @Test
    void atZeroSprintIsRefusedAndStaminaReturnsOnlyAfterTheRestDelay() throws Exception {
        // A walk drain of 100 empties stamina in one block; regeneration waits 1 second at zero,
        // and exhaustion damage waits 60 seconds so health is untouched.
        StandInRun run = started(24, "survival-mode.walk-drain", 100.0,
                "survival-mode.zero-regen-delay-seconds", 1, "survival-mode.exhaustion-damage-delay-seconds", 60);
        Player alice = run.server.getPlayerExact("Alice");
        run.tick(2);
        step(run, alice, 1, 65);
        // At zero stamina, starting a sprint is cancelled.
        PlayerToggleSprintEvent sprint = new PlayerToggleSprintEvent(alice, true);
        run.server.getPluginManager().callEvent(sprint);
        assertTrue(sprint.isCancelled());

        run.tick(10);
        assertEquals(0, stamina(run, alice), 1e-9);
        // Ten ticks leave stamina at 0; the test then sleeps 1.1 seconds of real time to pass the
        // 1-second rest delay.
        Thread.sleep(1100);
        run.tick(1);
        // Stamina then returns at 0.5 per tick (0.5 after one tick, 1.5 after two more), and
        // sprinting, normal speed and sight come back.
        assertEquals(0.5, stamina(run, alice), 1e-9);
        run.tick(2);
        assertEquals(1.5, stamina(run, alice), 1e-9);
        assertFalse(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertEquals(0.2f, alice.getWalkSpeed(), 1e-6);
        sprint = new PlayerToggleSprintEvent(alice, true);
        run.server.getPluginManager().callEvent(sprint);
        assertFalse(sprint.isCancelled());
    }

    @Test
    void filledSlotsMultiplyWalkAndJumpDrainAndAVehicleRegenerates() throws Exception {
        StandInRun run = started(24, "survival-mode.walk-drain", 10.0, "survival-mode.jump-drain", 10.0);
        Player alice = run.server.getPlayerExact("Alice");
        run.tick(2);
        // 1152 coal ore fills 18 stacks of 64; with those slots full, one block costs 20 instead
        // of 10, taking stamina from 100 to 80.
        alice.getInventory().addItem(new ItemStack(Material.COAL_ORE, 18 * 64));
        step(run, alice, 1, 65);
        assertEquals(80, stamina(run, alice), 1e-9);
        // A half-block rise at the same x counts as a jump: 80 falls to 60.5.
        step(run, alice, 1, 65.5);
        assertEquals(60.5, stamina(run, alice), 1e-9);

        // Moving in a boat raises stamina by 0.5 instead of draining it.
        alice.setVehicle(new Boat());
        step(run, alice, 2, 65.5);
        assertEquals(61, stamina(run, alice), 1e-9);
    }

    @Test
    void quitAndRunEndResetThePlayerAndLeaveNothingForTheNextRun() throws Exception {
        StandInRun run = started(24, "survival-mode.walk-drain", 100.0, "survival-mode.exhaustion-damage-delay-seconds", 60);
        Player alice = run.server.getPlayerExact("Alice");
        run.tick(2);
        step(run, alice, 1, 65);
        assertEquals(0.05f, alice.getWalkSpeed(), 1e-6);

        // Quitting restores the 0.2 walk speed, clears fatigue and darkness and removes the bar;
        // rejoining mid-run starts back at 100.
        run.server.quit(alice);
        assertEquals(0.2f, alice.getWalkSpeed(), 1e-6);
        assertFalse(alice.hasPotionEffect(PotionEffectType.MINING_FATIGUE) || alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertNull(bar(run, alice));
        run.join("Alice", true);
        run.tick(2);
        assertEquals(100, stamina(run, alice), 1e-9);

        step(run, alice, 2, 65);
        // Endgame resets the player in the same way.
        run.run("naked endgame");
        assertEquals(0.2f, alice.getWalkSpeed(), 1e-6);
        assertFalse(alice.hasPotionEffect(PotionEffectType.MINING_FATIGUE) || alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertNull(bar(run, alice));

        // Alice is moved half a block up before the next start, and Carol joins between runs.
        // Carol gets no bar, and after the start Alice is at 100, so neither the last run nor the
        // pending move is charged.
        run.server.move(alice, new Location(alice.getWorld(), 2, 65.5, 0));
        Player carol = run.join("Carol", false);
        run.tick(2);
        assertNull(bar(run, carol));
        run.run("naked start");
        run.tick(1);
        assertEquals(100, stamina(run, alice), 1e-9);
    }
}
