/*
 * Drives the /naked command through StandInRun, both from the console and as players. It checks
 * what each subcommand does to the GameState, to both players' health and maximum health, to the
 * server tick, the world and the boss bars, and what text it prints. Every test starts from a new
 * server folder with Alice as an operator and Bob as a plain player, so permission checks compare
 * the two. The helpers capture output by noting the line count before a command and keeping only
 * the lines added after it.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.zenbevan.nakedandbound.GameState.Phase;

class NakedCommandTest {

    StandInRun run;
    Player alice, bob;

    @BeforeEach
    void setUp() throws Exception {
        run = new StandInRun();
        alice = run.join("Alice", true);
        bob = run.join("Bob", false);
    }

    /**
     * Joins the lines printed by one console command into one text, so a single contains() check
     * can cover several lines.
     */
    private String say(String command) { return String.join("\n", run.say(command)); }

    /** A player runs a command; returns what that player received from it. */
    private String as(Player p, String command) {
        // Lines before this index belong to earlier commands, so only the tail added by
        // performCommand is returned.
        int from = run.server.getLines().size();
        p.performCommand(command);
        return String.join("\n", run.server.getLines().subList(from, run.server.getLines().size()));
    }

    /**
     * Sets the key in the plugin's config and saves it to config.yml, so later commands read the
     * new value.
     */
    private void config(String key, Object value) {
        run.plugin.getConfig().set(key, value);
        run.plugin.saveConfig();
    }

    private static double max(Player p) { return p.getAttribute(Attribute.MAX_HEALTH).getValue(); }

    /**
     * Shared health means the pool in GameState and each player's own health hold the same value;
     * the player's name labels a failure.
     */
    private void assertShared(double hp) {
        assertEquals(hp, run.state().getCurrentHealthPoints());
        for (Player p : List.of(alice, bob)) assertEquals(hp, p.getHealth(), p.getName());
    }

    /**
     * True while the server tick is frozen. Pause and freeze turn it on; resume, unfreeze and
     * endgame turn it off.
     */
    private boolean frozen() { return run.server.getServerTickManager().isFrozen(); }

    /**
     * Deals 4 points of fall damage to Bob, then runs three ticks before any check; stats later
     * report the loss as 2 hearts.
     */
    private void hurtBob() {
        run.server.hurt(bob, 4, DamageCause.FALL);
        run.tick(3);
    }

    @Test
    void startSharesHealthAndBeginsDayOne() {
        // Time 9000 is set so the later check proves that start rewinds the world clock to 0.
        run.server.getWorlds().get(0).setTime(9000);
        String out = say("naked start");
        GameState s = run.state();
        assertEquals(Phase.RUNNING, s.getPhase());
        assertEquals(1, s.getDay());
        // With two players the pool maximum is 40 points, and each player's MAX_HEALTH attribute
        // is set to the same 40.
        assertEquals(40.0, s.getMaxHealthPoints());
        assertShared(40.0);
        assertEquals(40.0, max(alice));
        assertEquals(40.0, max(bob));
        assertEquals(0L, run.server.getWorlds().get(0).getTime());
        // No starting item is given under the default config.
        assertNull(bob.getInventory().getItem(0));
        assertTrue(run.plugin.getTasksConfig().getStringList("list").contains(s.getCurrentTask()));
        assertTrue(out.contains("Task: " + s.getCurrentTask()) && out.contains("Rules:"), out);
        // Titles show up as lines that begin with the player's name followed by "title".
        assertTrue(run.to("Bob").contains("[Bob title] Go! | Day 1 begins"));
        // A second start is refused rather than restarting the run.
        assertTrue(say("naked start").contains("already running"));
    }

    @Test
    void startOptionsAndPermission() {
        // Bob lacks the permission, so the phase must stay STOPPED.
        assertTrue(as(bob, "naked start").contains("don't have permission"));
        assertEquals(Phase.STOPPED, run.state().getPhase());

        // The configured 10 is not used because dynamically-calculate-hp is on: two players give
        // 40, and the computed value is written back to config.yml.
        config("max-health-points", 10.0);
        config("dynamically-calculate-hp", true);
        config("scatter-on-start.enabled", true);
        config("starting-items.golden-apple.enabled", true);
        config("starting-items.golden-apple.amount", 2);
        // Scatter distances are measured in the horizontal plane from Alice's spot before the
        // start.
        Location center = alice.getLocation().clone();
        as(alice, "naked start");
        assertEquals(40.0, run.state().getMaxHealthPoints());
        assertEquals(40.0, run.yaml("config.yml").getDouble("max-health-points"));
        assertShared(40.0);
        for (Player p : List.of(alice, bob)) {
            Location l = p.getLocation();
            double d = Math.hypot(l.getX() - center.getX(), l.getZ() - center.getZ());
            // Each player lands 4 to 11 blocks away, on a solid block with air at their feet.
            assertTrue(d >= 4 && d <= 11, p.getName() + " at " + d);
            assertTrue(l.clone().add(0, -1, 0).getBlock().getType().isSolid());
            assertTrue(l.getBlock().getType().isAir());
            ItemStack first = p.getInventory().getItem(0);
            assertEquals(Material.GOLDEN_APPLE, first.getType());
            assertEquals(2, first.getAmount());
        }
    }

    @Test
    void addAndMinusChangeTheSharedPool() {
        run.run("naked start");
        // 40 minus 6 gives 34.0, shown in the reply and applied to both players; adding 4 then
        // gives 38.0.
        assertTrue(say("naked minus 6").contains("34.0"));
        assertShared(34.0);
        assertTrue(say("naked add 4").contains("38.0"));
        assertShared(38.0);
    }

    @Test
    void adjustRefusesBadInputAndStoppedGame() {
        // Adjusting needs a game in progress.
        assertTrue(say("naked add 2").contains("no game running"));
        run.run("naked start");
        run.run("naked minus 4");
        // Neither a non-number nor a negative amount changes the pool, which stays at 40 - 4 = 36.
        for (String bad : List.of("naked minus abc", "naked add -3")) {
            assertTrue(say(bad).contains("Invalid number."), bad);
        }
        // A missing amount prints the usage line.
        assertTrue(say("naked add").contains("/naked add <healthPoints>"));
        assertShared(36.0);
        assertTrue(as(bob, "naked add 2").contains("don't have permission"));
        assertShared(36.0);
    }

    @Test
    void pauseFreezesTheTickAndResumeGoesOn() {
        run.run("naked start");
        // Runs 100 ticks so the world clock has moved before the pause.
        run.tick(100);
        assertTrue(say("naked pause").contains("paused"));
        assertEquals(Phase.PAUSED, run.state().getPhase());
        assertTrue(frozen());
        assertTrue(run.to("Alice").contains("[Alice title] Paused"));
        // With the tick frozen, 40 more ticks leave the world time unchanged.
        long t = run.server.getWorlds().get(0).getTime();
        run.tick(40);
        assertEquals(t, run.server.getWorlds().get(0).getTime());
        assertTrue(say("naked debug").contains("Tick frozen (server): true"));
        assertTrue(say("naked pause").contains("Already paused"));

        run.run("naked resume");
        assertEquals(Phase.RUNNING, run.state().getPhase());
        // Resume keeps the day count rather than starting a new day.
        assertEquals(1, run.state().getDay());
        assertFalse(frozen());
        assertTrue(run.to("Bob").contains("Day 1 resumes"));
        assertTrue(say("naked resume").contains("already running"));
    }

    @Test
    void pauseAndResumeNeedARun() {
        assertTrue(say("naked pause").contains("no game running"));
        assertTrue(say("naked resume").contains("no game running"));
        assertFalse(frozen());
    }

    @Test
    void manualFreezeHoldsPlayersInPlace() {
        run.run("naked start");
        // With the admin permission granted, freeze works when run by a non-op player.
        bob.grant("zenbevan.nakedbound.admin");
        as(bob, "naked freeze");
        assertTrue(run.state().isManualFreeze());
        assertTrue(frozen());
        Location before = bob.getLocation().clone();
        // While frozen, a 5-block move is undone and Bob keeps his old X; after unfreeze the same
        // move goes through.
        run.server.move(bob, before.clone().add(5, 0, 5));
        assertEquals(before.getX(), bob.getLocation().getX());
        run.run("naked unfreeze");
        assertFalse(run.state().isManualFreeze());
        assertFalse(frozen());
        run.server.move(bob, before.clone().add(5, 0, 5));
        assertEquals(before.getX() + 5, bob.getLocation().getX());
    }

    @Test
    void completedSummarisesAndBringsPlayersBack() {
        // Alice starts at (30.5, 65, 30.5), and completed must bring both players back within 6
        // blocks of that point after both have been moved far away.
        run.server.move(alice, new Location(alice.getWorld(), 30.5, 65, 30.5));
        as(alice, "naked start");
        run.tick(2);
        hurtBob();
        run.server.move(alice, new Location(alice.getWorld(), 200, 65, 200));
        run.server.move(bob, new Location(bob.getWorld(), -80, 65, 10));
        // The 4 fall points taken earlier make Bob the top damage taker in the summary.
        run.run("naked minus 10");
        String out = as(alice, "naked completed");
        assertTrue(out.contains("Completed!") && out.contains("MVP Summary"), out);
        assertTrue(out.contains("Most damage: Bob"), out);
        for (Player p : List.of(alice, bob)) {
            Location l = p.getLocation();
            assertTrue(Math.hypot(l.getX() - 30.5, l.getZ() - 30.5) <= 6, p.getName() + " at " + l);
        }
        GameState s = run.state();
        // Completing ends the run: phase STOPPED, day 0, and health back at the 40-point maximum
        // despite the 14 points lost.
        assertEquals(Phase.STOPPED, s.getPhase());
        assertEquals(0, s.getDay());
        assertShared(40.0);
        assertEquals(40.0, max(bob));
        assertTrue(say("naked completed").contains("no game running"));
    }

    @Test
    void endgameStopsAPausedRun() {
        run.run("naked start");
        hurtBob();
        // Ending from PAUSED must also unfreeze the tick.
        run.run("naked pause");
        String out = say("naked endgame");
        assertTrue(out.contains("The game has ended.") && out.contains("Day: 1"), out);
        assertTrue(out.contains("MVP Summary"), out);
        assertEquals(Phase.STOPPED, run.state().getPhase());
        assertFalse(frozen());
        assertTrue(say("naked endgame").contains("no game running"));
    }

    @Test
    void infoStatusAndDebugReportTheRun() {
        assertTrue(say("naked info").contains("no game in progress"));
        run.run("naked start");
        run.run("naked minus 4");
        // The pool holds 36 of 40 points; debug shows raw points while info and status show
        // hearts, 18/20.
        String info = say("naked info");
        assertTrue(info.contains("Day: 1") && info.contains("18/20") && info.contains("State: RUNNING"), info);
        String status = say("naked status");
        assertTrue(status.contains("Phase: RUNNING") && status.contains("18/20"), status);
        String debug = say("naked debug");
        assertTrue(debug.contains("Shared HP: 36.0/40.0") && debug.contains("Tick frozen (server): false"), debug);
        assertTrue(as(bob, "naked debug").contains("don't have permission"));
    }

    @Test
    void statsListDamageByPlayerAndCause() {
        run.run("naked start");
        // Before any damage, stats report nothing.
        assertTrue(say("naked stats").contains("No stats recorded yet"));
        hurtBob();
        String all = say("naked stats");
        // Bob's 4 fall points appear as -2 hearts, both in the ranked list and under the Fall
        // cause.
        assertTrue(all.contains("1) Bob -2 ❤") && all.contains("Fall: -2"), all);
        String one = say("naked stats Bob");
        assertTrue(one.contains("Player: Bob") && one.contains("Hearts: -2 ❤"), one);
    }

    @Test
    void bossBarShowsTheRunAndFollowsTheSetting() {
        run.run("naked start");
        run.run("naked minus 4");
        // Each boss bar check follows 20 ticks; the title carries § colour codes around the day
        // number.
        run.tick(20);
        String title = run.server.getBossBars(alice).get(0).getTitle();
        assertTrue(title.contains("Day §b1") && title.contains("18/20"), title);
        run.run("naked pause");
        run.tick(20);
        assertTrue(run.server.getBossBars(bob).get(0).getTitle().contains("Paused"));

        // "bossbar off" is saved as bossbar-enabled in config.yml and removes the bar; "on" brings
        // back exactly one bar.
        run.run("naked bossbar off");
        assertFalse(run.yaml("config.yml").getBoolean("bossbar-enabled"));
        run.tick(20);
        assertTrue(run.server.getBossBars(alice).isEmpty());
        run.run("naked bossbar on");
        assertTrue(run.yaml("config.yml").getBoolean("bossbar-enabled"));
        run.tick(20);
        assertEquals(1, run.server.getBossBars(alice).size());
        assertTrue(say("naked bossbar maybe").contains("Invalid option"));
    }

    @Test
    void reloadAndPlayersApplyTheNewMaximum() {
        run.run("naked start");
        // Reload reads the new 24-point maximum into the state, the shared health and each
        // MAX_HEALTH attribute.
        config("max-health-points", 24.0);
        run.run("naked reload");
        assertEquals(24.0, run.state().getMaxHealthPoints());
        assertShared(24.0);
        assertEquals(24.0, max(alice));
        config("max-health-points", 16.0);
        // The players subcommand does the same with 16, and it also saves the value to data.yml.
        run.run("naked players");
        assertShared(16.0);
        assertEquals(16.0, max(bob));
        assertEquals(16.0, run.yaml("data.yml").getDouble("max-health-points"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        // Completion filters by the typed prefix: "st" matches start, status and stats, in that
        // order.
        assertEquals(List.of("start", "status", "stats"), run.server.tabComplete(alice, "naked st"));
        assertEquals(List.of("on", "off"), run.server.tabComplete(alice, "naked bossbar o"));
        // Bob with no permissions gets no subcommands. The adjust permission adds only add and
        // minus, and still offers nothing for the bossbar argument.
        assertEquals(List.of(), run.server.tabComplete(bob, "naked "));
        bob.grant("zenbevan.nakedbound.adjust");
        assertEquals(List.of("add", "minus"), run.server.tabComplete(bob, "naked "));
        assertEquals(List.of(), run.server.tabComplete(bob, "naked bossbar "));
    }
}
