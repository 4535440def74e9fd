// Stand-in for Paper's server (not Paper's code): the console start. Loads the plugin jar named on the
// command line, ticks 20 times a second and reads console lines and the verbs below from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class Console {
    private static final String EOF = "\0eof";

    private final Server server;
    private int waitTicks;

    private Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin-server.jar <plugin.jar>");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        ConsoleHandler handler = new ConsoleHandler() {{ setOutputStream(System.out); }};
        handler.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                String t = r.getThrown() == null ? "" : " " + r.getThrown();
                return "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + ChatColor.stripColor(formatMessage(r)) + t + "\n";
            }
        });
        root.addHandler(handler);

        Server server = new Server(new File("."));
        server.setEcho(true);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        long next = System.nanoTime();
        while (true) {
            server.tick();
            if (console.waitTicks > 0) {
                console.waitTicks--;
            } else {
                String line;
                while (console.waitTicks == 0 && (line = input.poll()) != null) {
                    if (line.equals(EOF) || line.trim().equals("stop")) {
                        server.stop();
                        System.exit(0);
                    }
                    console.run(line);
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) System.out.println("No player named " + name + " is online");
        return p;
    }

    private void run(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> server.join(a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> { Player p = player(a[1]); if (p != null) server.quit(p); }
                case "perm" -> { Player p = player(a[1]); if (p != null) p.grant(a[2]); }
                case "ping" -> System.out.println("[ping] " + ChatColor.stripColor(server.ping()));
                case "give" -> {
                    Player p = player(a[1]);
                    if (p != null) p.getInventory().addItem(new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                }
                case "as" -> { Player p = player(a[1]); if (p != null) p.performCommand(line.split("\\s+", 3)[2]); }
                case "tab" -> {
                    Player p = player(a[1]);
                    if (p != null) System.out.println("[" + a[1] + " tab] " + server.tabComplete(p, raw.stripLeading().split(" ", 3)[2]));
                }
                case "click" -> {
                    Player p = player(a[1]);
                    org.bukkit.event.inventory.InventoryClickEvent e = p == null ? null : server.click(p, Integer.parseInt(a[2]));
                    if (p != null) System.out.println("[" + a[1] + " click] " + (e == null ? "no menu open"
                            : "slot " + a[2] + (e.isCancelled() ? " cancelled" : " not cancelled")));
                }
                case "hurt" -> {
                    Player p = player(a[1]);
                    if (p != null) server.hurt(p, Double.parseDouble(a[2]), EntityDamageEvent.DamageCause.valueOf(a.length > 3 ? a[3] : "CUSTOM"));
                }
                case "eat" -> { Player p = player(a[1]); if (p != null) server.eat(p, Material.valueOf(a[2].toUpperCase())); }
                case "move" -> {
                    Player p = player(a[1]);
                    if (p != null) {
                        Location from = p.getLocation();
                        server.move(p, new Location(from.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                                Double.parseDouble(a[4]), from.getYaw(), from.getPitch()));
                    }
                }
                case "time" -> { for (World w : server.getWorlds()) w.setTime(Long.parseLong(a[2])); }
                case "wait" -> waitTicks = Integer.parseInt(a[1]);
                case "look" -> { Player p = player(a[1]); if (p != null) look(p); }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot run '" + line + "': " + e);
        }
    }

    private void look(Player p) {
        String n = "[" + p.getName() + " look] ";
        System.out.printf("%shealth %.1f/%.1f, %s at %s, food %d, walk speed %.2f%s%n", n, p.getHealth(),
                p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue(), p.getGameMode(), p.getLocation(),
                p.getFoodLevel(), p.getWalkSpeed(), p.isOp() ? ", op" : "");
        for (PotionEffect e : p.getActivePotionEffects()) System.out.println(n + "effect " + e);
        for (BossBar b : server.getBossBars(p)) System.out.println(n + "boss bar " + ChatColor.stripColor(b.toString()));
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) System.out.println(n + "slot " + i + ": " + ChatColor.stripColor(inv.getItem(i).toString()));
        }
        if (p.getOpenInventory() != null) {
            Inventory top = p.getOpenInventory().getTopInventory();
            System.out.println(n + "menu \"" + ChatColor.stripColor(top.getTitle()) + "\"");
            for (int i = 0; i < top.getSize(); i++) {
                if (top.getItem(i) != null) System.out.println(n + "  " + i + ": " + ChatColor.stripColor(top.getItem(i).toString()));
            }
        }
    }
}
