/*
 * Checks the shared health pool and the day cycle. Damage to any survival player comes off one
 * pool that every player's health mirrors, and golden apples heal it only when nothing is wasted.
 * Lethal damage fails and freezes the run, and each day ends with a countdown, a freeze, a recap
 * and a no-damage streak. The start helper joins Alice and Bob and starts a 40-point run, endDay
 * pushes every world to the day's end, and assertHealth checks the pool against both players.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import io.zenbevan.nakedandbound.GameState.Phase;

class HealthAndDayCycleTest {
    private StandInRun run;
    private Player alice, bob;

    private void start() throws Exception {
        run = new StandInRun();
        alice = run.join("Alice", true);
        bob = run.join("Bob", false);
        run.run("naked start");
        run.tick(5);
    }

    private double pool() { return run.state().getCurrentHealthPoints(); }

    private boolean frozen() { return run.server.getServerTickManager().isFrozen(); }

    /**
     * The first boss bar is taken as the health bar, which shows the pool in hearts or the paused
     * state.
     */
    private BossBar bar(Player p) { return run.server.getBossBars(p).get(0); }

    private void endDay() {
        for (World w : run.server.getWorlds()) w.setTime(23900);
        run.tick(200);
    }

    private void assertHealth(double points) {
        assertEquals(points, pool());
        assertEquals(points, alice.getHealth());
        assertEquals(points, bob.getHealth());
    }

    @Test
    void damageToOneComesOffThePoolAndEveryoneAndHalvesAddUp() throws Exception {
        start();
        run.server.hurt(bob, 3, DamageCause.FALL);
        run.tick(20);
        // 3 points on Bob take the 40-point pool to 37 for everyone. Chat and the bar report
        // hearts, half the points, so 1.5 are lost, 18.5 of 20 are shown, and progress is 37/40.
        assertHealth(37);
        assertTrue(run.to("Alice").contains("Bob lost 1.5"));
        assertTrue(bar(alice).getTitle().contains("18.5/20"));
        assertEquals(37 / 40.0, bar(alice).getProgress(), 1e-9);

        run.server.hurt(bob, 0.5, DamageCause.FALL);
        run.tick(5);
        // Half a point alone leaves the pool at 37, and a second half brings it to 36. Bob's total
        // of 3 + 0.5 + 0.5 = 4 lands in the fall bucket.
        assertEquals(37, pool());
        assertEquals(37, alice.getHealth());
        run.server.hurt(bob, 0.5, DamageCause.FALL);
        run.tick(5);
        assertHealth(36);
        assertEquals(4, run.state().getDamageTakenPoints(bob.getUniqueId()));
        assertEquals(4, run.state().getDamageBucketPoints("fall"));
    }

    @Test
    void goldenAppleHealsThePoolOnlyWhenNothingIsWastedAndPotionsAreRefused() throws Exception {
        start();
        alice.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 2));
        // A golden apple restores 4 points. At 40 they would all be wasted and at 37 they would
        // overshoot to 41, so both are refused; at 36 the apple lands exactly on 40.
        assertTrue(run.server.eat(alice, Material.GOLDEN_APPLE).isCancelled());
        run.tick(2);
        assertHealth(40);
        assertTrue(run.to("Alice").contains("waste"));

        run.run("naked minus 3");
        assertTrue(run.server.eat(alice, Material.GOLDEN_APPLE).isCancelled());
        run.run("naked minus 1");
        assertFalse(run.server.eat(alice, Material.GOLDEN_APPLE).isCancelled());
        run.tick(2);
        assertHealth(40);
        // The 4 restored points show as +2 hearts in Alice's stats, and the other player is told
        // who healed.
        assertEquals(4, run.state().getHeartsRestoredPoints(alice.getUniqueId()));
        assertTrue(run.to("Bob").contains("Shared hearts restored (Alice)"));
        assertTrue(String.join("\n", run.say("naked stats Alice")).contains("+2"));

        assertTrue(run.server.eat(alice, Material.POTION).isCancelled());
        assertTrue(run.to("Alice").contains("Potions are disabled"));
    }

    @Test
    void naturalRegenerationIsCancelledForSurvivalPlayersWhileRunning() throws Exception {
        start();
        // Natural regeneration is cancelled for a survival player while running, allowed in
        // creative, and allowed for everyone once the game ends.
        EntityRegainHealthEvent regen = new EntityRegainHealthEvent(bob);
        run.server.getPluginManager().callEvent(regen);
        assertTrue(regen.isCancelled());

        alice.setGameMode(GameMode.CREATIVE);
        regen = new EntityRegainHealthEvent(alice);
        run.server.getPluginManager().callEvent(regen);
        assertFalse(regen.isCancelled());

        run.run("naked endgame");
        regen = new EntityRegainHealthEvent(bob);
        run.server.getPluginManager().callEvent(regen);
        assertFalse(regen.isCancelled());
    }

    @Test
    void lethalDamageIsCancelledAndFailsTheMission() throws Exception {
        start();
        // The lethal hit is cancelled and leaves everyone at 1 point. The run then fails and
        // freezes, the recap goes out, and only Alice gets the END GAME button.
        assertTrue(run.server.hurt(bob, 100, DamageCause.FALL).isCancelled());
        run.tick(10);
        assertEquals(Phase.FAILED, run.state().getPhase());
        assertHealth(1);
        assertTrue(frozen());
        String a = run.to("Alice");
        assertTrue(a.contains("[Alice title] MISSION FAILED"));
        assertTrue(a.contains("Overall Recap"));
        assertTrue(a.contains("[Alice] [END GAME]"));
        assertFalse(run.to("Bob").contains("END GAME"));
        assertEquals(BarColor.RED, bar(alice).getColor());

        // After failing, further damage is cancelled and resume does not leave FAILED; only
        // endgame stops the run and unfreezes ticks.
        assertTrue(run.server.hurt(alice, 2, DamageCause.FALL).isCancelled());
        run.tick(5);
        assertHealth(1);
        run.run("naked resume");
        assertEquals(Phase.FAILED, run.state().getPhase());
        assertTrue(frozen());
        run.run("naked endgame");
        assertEquals(Phase.STOPPED, run.state().getPhase());
        assertFalse(frozen());
    }

    @Test
    void dayEndsWithCountdownFreezeAndRecapThenResumesAndTracksTheStreak() throws Exception {
        start();
        endDay();
        List<String> countdown = run.server.getLines().stream()
                .filter(l -> l.startsWith("[Alice title] Freezing")).map(l -> l.replaceAll("\\D", "")).toList();
        assertEquals(List.of("3", "2", "1"), countdown);
        String a = run.to("Alice");
        assertTrue(a.contains("Day 1 has ended"));
        assertEquals(Phase.FROZEN_DAY_END, run.state().getPhase());
        assertTrue(frozen());
        // A day without damage sets the no-damage streak to 1.
        assertEquals(1, run.state().getNoDamageStreakDays());
        assertTrue(a.contains("No damage streak: 1"));
        assertTrue(a.contains("[Alice] [RESUME]"));
        assertFalse(run.to("Bob").contains("RESUME"));
        long time = run.server.getWorlds().get(0).getTime();
        // While frozen, the world's time does not move across 40 ticks.
        run.tick(40);
        assertEquals(time, run.server.getWorlds().get(0).getTime());

        // Resuming moves to day 2 and unfreezes.
        run.run("naked resume");
        assertEquals(Phase.RUNNING, run.state().getPhase());
        assertEquals(2, run.state().getDay());
        assertFalse(frozen());
        assertTrue(run.to("Alice").contains("Day 2 begins"));

        run.server.hurt(bob, 2, DamageCause.FALL);
        run.tick(5);
        endDay();
        assertEquals(Phase.FROZEN_DAY_END, run.state().getPhase());
        // A hit during day 2 resets the streak to 0 when that day ends.
        assertEquals(0, run.state().getNoDamageStreakDays());
        assertTrue(run.to("Alice").contains("No damage streak: 0"));
    }

    @Test
    void pausedGameBlocksDamageAndGreetsARejoiningAdmin() throws Exception {
        start();
        alice.performCommand("naked pause");
        assertEquals(Phase.PAUSED, run.state().getPhase());
        // While paused, damage is cancelled and the pool stays full; the bar turns purple with a
        // Paused title.
        assertTrue(run.server.hurt(bob, 3, DamageCause.FALL).isCancelled());
        run.tick(10);
        assertHealth(40);
        assertTrue(bar(bob).getTitle().contains("Paused"));
        assertEquals(BarColor.PURPLE, bar(bob).getColor());

        // When Alice rejoins during the pause, she is told the game is paused on which day,
        // followed by a RESUME button.
        run.server.quit(alice);
        alice = run.join("Alice", true);
        run.tick(40);
        String a = run.to("Alice");
        assertTrue(a.contains("Game is paused on Day 1"));
        assertTrue(a.substring(a.indexOf("Game is paused")).contains("[RESUME]"));
    }

    @Test
    void aHitAfterReloadMinusOrADistanceHitTakesOnlyItsOwnDamage() throws Exception {
        run = new StandInRun();
        alice = run.join("Alice", true);
        bob = run.join("Bob", false);
        alice.performCommand("naked");
        run.server.click(alice, 11);
        run.server.click(alice, 20); // Distance on
        run.run("naked start");
        // Lowering max health to 30 and reloading mid-run puts the pool at 30, so a 4-point hit
        // leaves 26.
        run.plugin.getConfig().set("max-health-points", 30);
        run.plugin.saveConfig();
        run.run("naked reload");
        run.server.hurt(bob, 4, DamageCause.FALL);
        run.tick(5);
        assertHealth(26);

        // minus 10 takes 26 to 16, and the next 4-point hit leaves 12.
        run.run("naked minus 10");
        run.server.hurt(bob, 4, DamageCause.FALL);
        run.tick(5);
        assertHealth(12);

        // Zero grace and a zero interval make distance damage start at once; Bob moves out for 40
        // ticks and then back.
        run.plugin.getConfig().set("distance-mode.grace-seconds", 0);
        run.plugin.getConfig().set("distance-mode.damage.interval-seconds", 0.0);
        run.server.move(bob, new org.bukkit.Location(bob.getWorld(), 200, 65, 0));
        run.tick(40);
        run.server.move(bob, alice.getLocation());
        double afterDistance = pool();
        assertTrue(afterDistance < 12);
        run.server.hurt(alice, 4, DamageCause.FALL);
        run.tick(5);
        // The next 4-point hit takes exactly 4 off whatever distance left, so each hit takes only
        // its own damage.
        assertHealth(afterDistance - 4);
        assertEquals(Phase.RUNNING, run.state().getPhase());
    }
}
