package io.zenbevan.nakedandbound;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** A stand-in server with the plugin loaded from its plugin.yml on the class path, in a folder of its own. */
final class StandInRun {
    /**
     * Kept so that a restart opens the same folder and its saved files.
     */
    final File root;
    Server server;
    NakedAndBoundPlugin plugin;

    StandInRun() throws Exception {
        this(Files.createTempDirectory("nab").toFile());
    }

    StandInRun(File root) throws Exception {
        this.root = root;
        start();
    }

    /** Starts (or, after stop, restarts) the server on the same folder. */
    void start() throws Exception {
        // A new server on the same root each time, so saved files carry over a restart and the
        // plugin is loaded afresh.
        server = new Server(root);
        plugin = (NakedAndBoundPlugin) server.load(getClass().getClassLoader());
    }

    void stop() { server.stop(); }

    File file(String name) { return new File(plugin.getDataFolder(), name); }

    YamlConfiguration yaml(String name) { return YamlConfiguration.loadConfiguration(file(name)); }

    Player join(String name, boolean op) { return server.join(name, op); }

    /**
     * Sent from the console, so commands pass permission checks.
     */
    void run(String command) { server.dispatchCommand(server.getConsoleSender(), command); }

    /** Runs a command and returns the lines it printed. */
    List<String> say(String command) {
        int from = server.getLines().size();
        run(command);
        return server.getLines().subList(from, server.getLines().size());
    }

    void tick(int ticks) { server.tick(ticks); }

    /** Everything printed so far, as one text. */
    String out() { return String.join("\n", server.getLines()); }

    /** The lines a player received (messages, titles, action bars). */
    String to(String name) {
        // Player lines start with "[" and the name, as in "[Bob title]". The match is by prefix,
        // so any name starting with the given one also matches.
        return server.getLines().stream().filter(l -> l.startsWith("[" + name)).collect(Collectors.joining("\n"));
    }

    GameState state() { return plugin.getGameState(); }
}
