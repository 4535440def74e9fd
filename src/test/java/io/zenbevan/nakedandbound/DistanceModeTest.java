/*
 * Checks distance mode. When survival players stand too far apart, a grace countdown runs on a
 * boss bar, and then the shared health pool loses points until they regroup. The start helper
 * turns the mode on through the setup menu, starts the run, and then overrides grace and interval
 * in the live config. Each test moves Bob and advances ticks, 20 per second of countdown, and
 * reads the bar, the pool and per-player stats from GameState.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class DistanceModeTest {
    /**
     * Rebuilt by start for each test, so no state carries between tests.
     */
    StandInRun r;
    Player alice, bob;

    /** Alice and Bob in survival, Distance turned on in the menu, the run started. */
    void start(int grace) throws Exception {
        r = new StandInRun();
        alice = r.join("Alice", true);
        bob = r.join("Bob", false);
        alice.performCommand("naked");
        // Slot 11 opens the Features menu, where slot 20 toggles Distance.
        r.server.click(alice, 11);
        r.server.click(alice, 20);
        assertTrue(r.state().isDistanceEnabled());
        r.run("naked start"); // re-reads config.yml: set after it
        r.plugin.getConfig().set("distance-mode.grace-seconds", grace);
        // the damage interval is wall-clock time: 0 lets every check deal damage
        r.plugin.getConfig().set("distance-mode.damage.interval-seconds", 0.0);
        r.tick(20);
    }

    /**
     * Only x changes: 200 puts Bob out of range, and 5 counts as regrouped in these tests.
     */
    void moveBob(double x) { r.server.move(bob, new Location(bob.getWorld(), x, 65, 0)); }

    /** The Distance boss bar Alice sees, or null. */
    BossBar bar() {
        // Picks the bar by its title, since a player can see other boss bars too; null means no
        // countdown or damage bar is shown.
        return r.server.getBossBars(alice).stream().filter(b -> b.getTitle().contains("out of range")).findFirst().orElse(null);
    }

    double pool() { return r.state().getCurrentHealthPoints(); }

    @Test
    void tooFarCountsDownThenDamagesThePoolAndALeavingPlayerPauses() throws Exception {
        start(20);
        moveBob(200);
        r.tick(20);
        assertTrue(r.to("Alice").contains("Too Far Apart!"));
        assertTrue(r.to("Alice").contains("Too far from Bob!"));
        assertTrue(r.to("Bob").contains("Too far from Alice!"));
        assertEquals(BarColor.YELLOW, bar().getColor());
        assertTrue(bar().getTitle().contains("20s"));
        // Progress is remaining grace over full grace: 20 of 20 seconds gives 1.0, and ten seconds
        // later 10 of 20 gives 0.5.
        assertEquals(1.0, bar().getProgress());
        r.tick(20 * 10);
        assertTrue(bar().getTitle().contains("10s"));
        assertEquals(0.5, bar().getProgress());
        // Grace deals no damage, so the 40-point pool is untouched.
        assertEquals(40.0, pool());

        r.tick(20 * 10); // grace runs out
        assertTrue(r.to("Alice").contains("Taking damage until regrouped"));
        r.tick(20 * 2);
        assertEquals(BarColor.RED, bar().getColor());
        // Two seconds of red-bar damage take the pool from 40 to 38, and each player's health
        // follows the pool.
        assertEquals(38.0, pool());
        assertEquals(38.0, alice.getHealth());
        assertEquals(38.0, bob.getHealth());
        assertEquals(2.0, r.state().getDamageBucketPoints("distance"));
        // The 2 points are split across the two players at 1.0 each, in both the run tally and the
        // daily tally.
        assertEquals(1.0, r.state().getDamageTakenPoints(alice.getUniqueId()));
        assertEquals(1.0, r.state().getDailyDamageTakenPoints(bob.getUniqueId()));
        assertTrue(String.join("\n", r.say("naked stats")).contains("Distance"));

        // A player leaving pauses the run and freezes server ticks; the bar is removed and the
        // pool stays at 38 through the next 100 ticks.
        r.server.quit(bob);
        assertEquals(GameState.Phase.PAUSED, r.state().getPhase());
        assertTrue(r.server.getServerTickManager().isFrozen());
        assertTrue(r.to("Alice").contains("A player left during Distance mode"));
        assertEquals(null, bar());
        r.tick(100);
        assertEquals(38.0, pool());
    }

    @Test
    void regroupingEndsTheCountdownAndANewOneStartsFromTheFullGrace() throws Exception {
        start(5);
        moveBob(200);
        r.tick(20 * 4);
        // Four seconds into a 5-second grace the title reads 2s.
        assertTrue(bar().getTitle().contains("2s"));
        moveBob(5);
        r.tick(20);
        assertEquals(null, bar());
        moveBob(200);
        // Moving apart again starts a new countdown at the full 5 seconds, and three seconds of it
        // still do no damage.
        r.tick(20);
        assertTrue(bar().getTitle().contains("5s"));
        r.tick(20 * 3);
        assertEquals(40.0, pool());
        assertEquals(GameState.Phase.RUNNING, r.state().getPhase());
    }

    @Test
    void oneSurvivalPlayerAloneNeverCounts() throws Exception {
        start(1);
        moveBob(200);
        r.tick(20);
        assertTrue(bar() != null);
        // With Bob in creative, Alice is the only survival player, so nobody counts as too far and
        // the bar stays gone.
        bob.setGameMode(GameMode.CREATIVE);
        r.tick(20);
        assertEquals(null, bar());
        r.tick(20 * 10);
        assertEquals(null, bar());
        assertEquals(40.0, pool());
    }

    @Test
    void playersInDifferentWorldsAreAlwaysTooFar() throws Exception {
        start(20);
        // The same coordinates in another world still count as out of range.
        bob.teleport(new Location(new World(r.server, "world_nether"), 0.5, 65, 0.5));
        r.tick(20);
        assertTrue(r.to("Bob").contains("Too far from Alice!"));
        assertTrue(bar().getTitle().contains("20s"));
    }

    @Test
    void zeroGraceGoesStraightToDamageAndThePoolAtOnePointFails() throws Exception {
        start(0);
        moveBob(200);
        r.tick(20);
        assertTrue(r.to("Alice").contains("Taking damage until regrouped"));
        // Zero grace skips the countdown, so no 0s title is sent.
        assertFalse(r.to("Alice").contains("Too far from Bob! • 0s"));
        r.tick(20);
        assertEquals(BarColor.RED, bar().getColor());
        // One second at the default rate takes 1 point.
        assertEquals(39.0, pool());

        r.plugin.getConfig().set("distance-mode.damage.points-per-tick", 100.0);
        r.tick(20); // capped at 1 point, not failed yet
        // A hit that would empty the pool leaves 1 point instead, and the next hit fails the
        // mission.
        assertEquals(1.0, pool());
        assertEquals(1.0, bob.getHealth());
        assertEquals(GameState.Phase.RUNNING, r.state().getPhase());
        r.tick(20);
        assertEquals(GameState.Phase.FAILED, r.state().getPhase());
        assertTrue(r.to("Alice").contains("MISSION FAILED"));
        assertTrue(r.server.getServerTickManager().isFrozen());
        // The distance bucket totals every point taken: 1 + 38 + 1 = 40.
        assertEquals(40.0, r.state().getDamageBucketPoints("distance"));
    }
}
