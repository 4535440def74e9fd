/*
 * Checks what the plugin reads from and writes to its data folder across server starts. This
 * covers a run saved in data.yml, malformed or legacy data, config.yml migration between versions,
 * and the join lock, MOTD and bStats behaviour that config drives. Each test builds its own folder
 * through boot or StandInRun. Because stop and start reuse the same files, a restart sees only
 * what was saved.
 */
package io.zenbevan.nakedandbound;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PersistenceGateTest {

    /** A server whose plugin folder holds the given files (name, text, ...), with bStats turned off by its owner. */
    private static StandInRun boot(String... files) throws Exception {
        File root = Files.createTempDirectory("nab").toFile();
        File dir = new File(root, "plugins/NakedAndBound"), bstats = new File(root, "plugins/bStats");
        dir.mkdirs();
        bstats.mkdirs();
        // The bStats config is written before the server boots, so enabled: false is already there
        // when the plugin starts.
        Files.writeString(new File(bstats, "config.yml").toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID() + "\n");
        // Files come in name/text pairs, in order; an odd count would index past the end of the
        // array.
        for (int i = 0; i < files.length; i += 2) Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
        return new StandInRun(root);
    }

    private static String wildcardLine(StandInRun r) {
        // Picks the first info line that starts with "Wildcard:", or an empty string when info
        // prints none.
        return r.say("naked info").stream().filter(l -> l.startsWith("Wildcard:")).findFirst().orElse("");
    }

    @Test
    void runSurvivesRestart() throws Exception {
        StandInRun r = boot();
        Player alice = r.join("Alice", true), bob = r.join("Bob", false);
        // The menu opened by /naked is clicked before the start; after the restart, distance and
        // wildcard are both expected to be on.
        alice.performCommand("naked");
        for (int slot : new int[] {11, 20, 22}) r.server.click(alice, slot);
        r.run("naked start");
        // 3 fall points take the 40-point pool to 37, the value checked after the restart.
        r.server.hurt(bob, 3, FALL);
        // Each pass sets the clock 100 ticks short of 24000, runs 300 ticks past it, then resumes;
        // two passes move the run from day 1 to day 3.
        for (int d = 0; d < 2; d++) {
            r.server.getWorlds().get(0).setTime(23900);
            r.tick(300);
            r.run("naked resume");
        }
        // 60 more ticks give day 3 time to roll its wildcard before the line is read.
        r.tick(60);
        String wildcard = wildcardLine(r);
        assertFalse(wildcard.isEmpty() || wildcard.contains("No wildcard"), wildcard);

        // Stop and then start on the same folder, so everything asserted below must come from
        // saved files.
        r.stop();
        r.start();
        r.join("Alice", true);
        r.join("Bob", false);
        GameState s = r.state();
        assertEquals(GameState.Phase.RUNNING, s.getPhase());
        assertEquals(3, s.getDay());
        assertEquals(37.0, s.getCurrentHealthPoints());
        assertTrue(s.isDistanceEnabled() && s.isWildcardEnabled());
        assertEquals(wildcard, wildcardLine(r));
        String stats = String.join("\n", r.say("naked stats"));
        assertTrue(stats.contains("Bob") && stats.contains("Fall"), stats);
        // A running run comes back with the tick unfrozen; after a pause and a second restart, the
        // freeze is applied again.
        assertFalse(r.server.getServerTickManager().isFrozen());

        r.run("naked pause");
        r.stop();
        r.start();
        assertEquals(GameState.Phase.PAUSED, r.state().getPhase());
        assertTrue(r.server.getServerTickManager().isFrozen());
    }

    @Test
    void badDataAndOldGameModeKey() throws Exception {
        // Bob's UUID as Server.offlineId gives it, so the entries under his id are valid while the
        // "nope" keys are not UUIDs.
        String bob = Server.offlineId("Bob").toString();
        // data.yml holds an unknown phase, a legacy game-mode key and entries keyed by "nope";
        // config.yml turns on the join lock.
        StandInRun r = boot("data.yml", "phase: BOGUS\nday: 4\ngame-mode: wildcard\nactive-players: [nope, " + bob
                + "]\ndamage-taken:\n  nope: 5.0\n  " + bob + ": 6.0\n",
                "config.yml", "config-version: 3\njoin-lock:\n  enabled: true\n");
        GameState s = r.state();
        // BOGUS falls back to STOPPED, while day 4 is kept.
        assertEquals(GameState.Phase.STOPPED, s.getPhase());
        assertEquals(4, s.getDay());
        // game-mode: wildcard turns on only the wildcard flag.
        assertTrue(s.isWildcardEnabled());
        assertFalse(s.isDistanceEnabled() || s.isSurvivalEnabled() || s.isDecayEnabled());
        // Entries whose key is not a UUID are dropped from both the player set and the damage map.
        assertEquals(Set.of(UUID.fromString(bob)), s.getActivePlayersSnapshot());
        assertEquals(Map.of(UUID.fromString(bob), 6.0), s.getDamageTakenSnapshot());
        assertNotNull(r.join("Carol", false)); // locked only while a run is active
    }

    @Test
    void oldConfigIsMigrated() throws Exception {
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("NakedAndBound");
        // Collects messages logged under "NakedAndBound" while the server boots; the finally block
        // removes it so later logging does not reach this list.
        Handler h = new Handler() {
            @Override public void publish(LogRecord rec) { log.add(rec.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(h);
        StandInRun r;
        try {
            // A version-2 config with a kept key, an unknown key and the legacy tasks section.
            r = boot("config.yml", "config-version: 2\nmax-health-points: 24\nold-key: 1\n"
                    + "tasks:\n  enabled: true\n  list: [Old one, Old two]\n");
        } finally {
            logger.removeHandler(h);
        }
        YamlConfiguration cfg = r.yaml("config.yml");
        // Migration raises the version to 3, keeps max-health-points, drops old-key and tasks,
        // adds the motd defaults and logs the dropped key.
        assertEquals(3, cfg.getInt("config-version"));
        assertEquals(24, cfg.getInt("max-health-points"));
        assertFalse(cfg.contains("old-key") || cfg.contains("tasks"));
        assertTrue(cfg.contains("motd.format.idle"));
        assertTrue(log.stream().anyMatch(l -> l.contains("old-key")), log.toString());
        // The old task list moves to tasks.yml, and start draws its task from there.
        assertEquals(List.of("Old one", "Old two"), r.yaml("tasks.yml").getStringList("list"));

        r.join("Alice", true);
        r.run("naked start");
        assertTrue(List.of("Old one", "Old two").contains(r.state().getCurrentTask()));
        assertEquals(24.0, r.state().getMaxHealthPoints());
    }

    @Test
    void currentAndNewerConfigsAndExistingTasksAreLeftAlone() throws Exception {
        // Versions 3 and 4 are not rewritten: the file text stays identical and its values are
        // read as they are.
        for (String text : List.of("config-version: 3\nmax-health-points: 24\nmine: 1\n",
                "config-version: 4\nmax-health-points: 24\nmine: 1\n")) {
            StandInRun r = boot("config.yml", text);
            assertEquals(text, Files.readString(r.file("config.yml").toPath()));
            assertEquals(24.0, r.plugin.getConfig().getDouble("max-health-points"));
        }
        // An existing tasks.yml wins over the tasks in a version-1 config, while config.yml is
        // still brought up to version 3.
        StandInRun r = boot("config.yml", "config-version: 1\ntasks:\n  list: [Old]\n", "tasks.yml", "list: [Mine]\n");
        assertEquals(List.of("Mine"), r.yaml("tasks.yml").getStringList("list"));
        assertEquals(3, r.yaml("config.yml").getInt("config-version"));
    }

    @Test
    void joinLockKeepsOutPlayersNotInTheRun() throws Exception {
        StandInRun r = boot("config.yml", "config-version: 3\njoin-lock:\n  enabled: true\n");
        r.join("Alice", true);
        Player bob = r.join("Bob", false);
        r.run("naked start");
        // During a run, join returns null for a player outside it; the kick line appears only
        // after a tick.
        assertNull(r.join("Carol", false));
        r.tick(1);
        assertTrue(r.out().contains("[Carol kicked] A run is in progress"), r.out());
        // Alice, the operator, is told about the attempt; Bob is not.
        assertTrue(r.to("Alice").contains("Carol tried to join"));
        assertFalse(r.to("Bob").contains("Carol"));
        // Bob is part of the run, so he can quit and rejoin.
        r.server.quit(bob);
        assertNotNull(r.join("Bob", false));
        r.run("naked endgame");
        // After endgame the lock no longer applies.
        assertNotNull(r.join("Carol", false));
    }

    @Test
    void motdShowsTheRun() throws Exception {
        // The formats use & colour codes, which reach the ping as §; the active format fills in
        // day, player count, hearts, task and status, in that order.
        StandInRun r = boot("config.yml", "config-version: 3\nmotd:\n  enabled: true\n  format:\n"
                + "    idle: '&a%status%'\n    active: '&c%day% %players% %hearts% %task% %status%'\n");
        // With no run, the idle format shows "Stopped".
        assertEquals("§aStopped", r.server.ping());
        r.join("Alice", true);
        Player bob = r.join("Bob", false);
        r.run("naked start");
        r.server.hurt(bob, 3, FALL);
        r.tick(5);
        assertEquals("§c1 2 8.5 " + r.state().getCurrentTask() + " In Progress", r.server.ping());
    }

    @Test
    void bStatsStartsAndDefaultsLeaveJoinsAndMotdAlone() throws Exception {
        // No bStats file is written beforehand here, and after boot its config exists with enabled
        // true and a serverUuid set.
        StandInRun r = new StandInRun();
        YamlConfiguration bstats = YamlConfiguration.loadConfiguration(new File(r.root, "plugins/bStats/config.yml"));
        assertTrue(bstats.getBoolean("enabled") && bstats.isSet("serverUuid"));
        r.join("Alice", true);
        r.run("naked start");
        // The defaults leave the join lock off, so Carol joins mid-run, and the ping keeps the
        // server's own MOTD.
        assertNotNull(r.join("Carol", false));
        assertEquals("A Minecraft Server", r.server.ping());
        r.stop();
    }
}
