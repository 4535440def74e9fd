// Stand-in for Paper's server (not Paper's code): the console start. Loads the plugin jar named on the
// command line, ticks 20 times a second and reads console lines and the verbs below from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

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
            if (console.waitTicks > 0) console.waitTicks--;
            if (console.waitTicks == 0) {
                String line;
                // Unlike a server console, a wait line stops reading, so later lines run that many
                // ticks on: wait 40 holds them 2 seconds.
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
                case "eat" -> verb(a[1], "eat", p -> !p.getInventory().contains(material(a[2])) ? "no " + material(a[2]) + " to eat"
                        : outcome(server.eat(p, material(a[2])), material(a[2]) + " eaten"));
                case "move" -> {
                    Player p = player(a[1]);
                    if (p != null) {
                        Location from = p.getLocation();
                        server.move(p, new Location(from.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                                Double.parseDouble(a[4]), from.getYaw(), from.getPitch()));
                    }
                }
                case "gamemode" -> verb(a[1], "gamemode", p -> { p.setGameMode(GameMode.valueOf(a[2].toUpperCase())); return p.getGameMode().name(); });
                case "fly" -> verb(a[1], "fly", p -> outcome(server.fire(new PlayerToggleFlightEvent(p)), "flying"));
                case "sprint" -> verb(a[1], "sprint", p -> {
                    boolean on = a.length < 3;
                    PlayerToggleSprintEvent e = server.fire(new PlayerToggleSprintEvent(p, on));
                    if (!e.isCancelled()) p.setSprinting(on);
                    return outcome(e, on ? "sprinting" : "walking");
                });
                case "ride" -> verb(a[1], "ride", p -> {
                    Vehicle v = (Vehicle) server.spawnBeside(p.getLocation(), a[2].toUpperCase());
                    VehicleEnterEvent e = server.fire(new VehicleEnterEvent(v, p));
                    if (!e.isCancelled()) p.setVehicle(v);
                    return outcome(e, "in the " + a[2].toUpperCase());
                });
                case "hold" -> verb(a[1], "hold", p -> {
                    p.getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
                    return "slot " + a[2] + ": " + p.getInventory().getItemInMainHand();
                });
                case "equip" -> verb(a[1], "equip", p -> {
                    p.getInventory().setItem(36 + EQUIPMENT.indexOf(a[3].toUpperCase()), new ItemStack(material(a[2])));
                    return a[2].toUpperCase() + " on " + a[3].toUpperCase();
                });
                case "mine" -> verb(a[1], "mine", p -> {
                    if (a.length < 4) return outcome(server.fire(new BlockDamageEvent(server.blockBeside(p, material(a[2])), p)), "mining " + a[2].toUpperCase());
                    server.fire(new BlockDamageAbortEvent(p));
                    return "stopped mining " + a[2].toUpperCase();
                });
                case "break" -> verb(a[1], "break", p -> outcome(server.breakBlock(p, material(a[2])), a[2].toUpperCase()
                        + " broken, holding " + p.getInventory().getItemInMainHand()));
                case "place" -> verb(a[1], "place", p -> {
                    Block b = server.blockBeside(p, material(a[2]));
                    BlockPlaceEvent e = server.fire(new BlockPlaceEvent(b, p));
                    if (e.isCancelled()) b.setType(Material.AIR);
                    else p.getInventory().removeOne(b.getType());
                    return outcome(e, a[2].toUpperCase() + " placed");
                });
                case "use" -> verb(a[1], "use", p -> outcome(server.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                        p.getInventory().getItemInMainHand(), server.blockBeside(p, material(a[2])))), a[2].toUpperCase() + " used"));
                case "craft" -> verb(a[1], "craft", p -> a[2].toUpperCase() + (server.craft(p, material(a[2])) ? " crafted" : " refused"));
                case "enchant" -> verb(a[1], "enchant", p -> {
                    ItemStack held = p.getInventory().getItemInMainHand();
                    if (held.getType().isAir()) return "nothing held";
                    EnchantItemEvent e = server.fire(new EnchantItemEvent(p, held));
                    // The server applies the event's map of enchantments to add; here the item
                    // always gets Unbreaking I.
                    if (!e.isCancelled()) held.addEnchantment(Enchantment.UNBREAKING, 1);
                    return outcome(e, held.toString());
                });
                case "smelt" -> {
                    World w = server.getWorlds().get(0);
                    Block furnace = w.getBlockAt(0, World.GROUND_Y + 1, 4);
                    furnace.setType(Material.FURNACE);
                    ItemStack source = new ItemStack(material(a[1]));
                    // The result is a copy of the source, not a smelted item as on the server.
                    System.out.println("[furnace] " + outcome(server.fire(new FurnaceSmeltEvent(furnace, source, source.clone())), source + " smelted"));
                }
                case "hopper" -> System.out.println("[hopper] " + outcome(server.hopper(material(a[1])), "STONE moved into " + a[1].toUpperCase()));
                case "throw" -> verb(a[1], "throw", p -> {
                    ThrownPotion potion = p.getWorld().spawn(p.getLocation(), ThrownPotion.class);
                    potion.setItem(new ItemStack(material(a[2])));
                    potion.setShooter(p);
                    ProjectileLaunchEvent e = server.fire(new ProjectileLaunchEvent(potion));
                    potion.remove();
                    if (!e.isCancelled()) p.getInventory().removeOne(potion.getItem().getType());
                    return outcome(e, a[2].toUpperCase() + " thrown");
                });
                case "shoot" -> verb(a[1], "shoot", p -> {
                    EntityShootBowEvent e = server.fire(new EntityShootBowEvent(p));
                    if (!e.isCancelled()) p.getInventory().removeOne(Material.ARROW);
                    return outcome(e, "arrow shot");
                });
                case "feed" -> verb(a[1], "feed", p -> {
                    ItemStack held = p.getInventory().getItemInMainHand();
                    Entity animal = server.spawnBeside(p.getLocation(), a[2].toUpperCase());
                    PlayerInteractEntityEvent e = server.fire(new PlayerInteractEntityEvent(p, animal, EquipmentSlot.HAND));
                    if (!e.isCancelled()) p.getInventory().removeOne(held.getType());
                    return outcome(e, a[2].toUpperCase() + " fed " + held.getType());
                });
                case "regen" -> verb(a[1], "regen", p -> {
                    EntityRegainHealthEvent e = server.fire(new EntityRegainHealthEvent(p));
                    double max = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
                    // The amount is applied outside the event, so a handler can cancel the healing
                    // but not change it. Health is capped at max: 18 + 5 with max 20 gives 20.
                    if (!e.isCancelled()) p.setHealth(Math.min(max, p.getHealth() + Double.parseDouble(a[2])));
                    return "+" + a[2] + (a.length > 3 ? " (" + a[3].toUpperCase() + ") " : " ") + outcome(e, "health " + p.getHealth());
                });
                case "effect" -> verb(a[1], "effect", p -> {
                    PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(a[2].toLowerCase()));
                    EntityPotionEffectEvent.Cause cause = EntityPotionEffectEvent.Cause.valueOf(a.length > 3 ? a[3].toUpperCase() : "COMMAND");
                    EntityPotionEffectEvent e = server.fire(new EntityPotionEffectEvent(p, type, cause));
                    if (!e.isCancelled()) p.addPotionEffect(new PotionEffect(type, 600, 0));
                    return outcome(e, type + " added");
                });
                case "food" -> verb(a[1], "food", p -> {
                    FoodLevelChangeEvent e = server.fire(new FoodLevelChangeEvent(p, Integer.parseInt(a[2])));
                    if (!e.isCancelled()) p.setFoodLevel(e.getFoodLevel());
                    return outcome(e, "food " + p.getFoodLevel());
                });
                // Only prints the amount left after handlers; unlike the server, no experience
                // reaches the player.
                case "xp" -> verb(a[1], "xp", p -> "+" + server.fire(new PlayerExpChangeEvent(p, Integer.parseInt(a[2]))).getAmount());
                case "attack" -> {
                    Player attacker = server.getPlayerExact(a[1]), victim = server.getPlayerExact(a[2]);
                    Location at = victim != null ? victim.getLocation() : attacker != null ? attacker.getLocation()
                            : new Location(server.getWorlds().get(0), 0.5, World.GROUND_Y + 1, 0.5);
                    Entity damager = attacker != null ? attacker : server.spawnBeside(at, a[1].toUpperCase());
                    LivingEntity target = victim != null ? victim : (LivingEntity) server.spawnBeside(at, a[2].toUpperCase());
                    EntityDamageEvent e = server.attack(damager, target, Double.parseDouble(a[3]));
                    System.out.println("[attack] " + a[1] + " hits " + a[2] + ": " + outcome(e, e.getFinalDamage() + " damage, health " + target.getHealth()));
                }
                case "kill" -> verb(a[1], "kill", p -> {
                    LivingEntity mob = (LivingEntity) server.spawnBeside(p.getLocation(), a[2].toUpperCase());
                    List<ItemStack> drops = new ArrayList<>();
                    switch (a[2].toUpperCase()) {
                        case "ZOMBIE" -> drops.add(new ItemStack(Material.ROTTEN_FLESH));
                        case "SKELETON" -> drops.addAll(List.of(new ItemStack(Material.BONE), new ItemStack(Material.ARROW)));
                        case "CREEPER" -> drops.add(new ItemStack(Material.GUNPOWDER));
                        case "COW" -> drops.add(new ItemStack(Material.LEATHER));
                        default -> { }
                    }
                    mob.setHealth(0);
                    // Dropped experience is always 5, and a mob missing from the table above drops
                    // nothing.
                    EntityDeathEvent e = server.fire(new EntityDeathEvent(mob, drops, 5));
                    mob.remove();
                    for (ItemStack drop : e.getDrops()) mob.getWorld().dropItemNaturally(mob.getLocation(), drop);
                    return a[2].toUpperCase() + " drops " + e.getDrops() + ", xp " + e.getDroppedExp();
                });
                case "creeper" -> verb(a[1], "creeper", p -> {
                    Creeper creeper = (Creeper) server.spawnBeside(p.getLocation(), "CREEPER");
                    if (!server.fire(new EntityTargetEvent(creeper, p)).isCancelled()) creeper.setTarget(p);
                    ExplosionPrimeEvent e = server.fire(new ExplosionPrimeEvent(creeper));
                    creeper.remove();
                    if (!e.isCancelled()) creeper.getWorld().createExplosion(creeper.getLocation(), 3f, false, true);
                    return "fuse " + creeper.getMaxFuseTicks() + " ticks, " + (e.isCancelled() ? "fizzled" : "exploded");
                });
                case "time" -> { for (World w : server.getWorlds()) w.setTime(Long.parseLong(a[2])); }
                case "wait" -> waitTicks = Integer.parseInt(a[1]);
                case "look" -> { Player p = player(a[1]); if (p != null) look(p); }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot run '" + line + "': " + e);
        }
    }

    /** The worn and off-hand slots 36-40, by name. */
    private static final List<String> EQUIPMENT = List.of("FEET", "LEGS", "CHEST", "HEAD", "OFF_HAND");

    private static Material material(String name) { return Material.valueOf(name.toUpperCase()); }

    private static String outcome(Cancellable e, String done) { return e.isCancelled() ? "refused" : done; }

    /** A player's action: prints its outcome as {@code [name verb] outcome}. */
    private void verb(String name, String verb, Function<Player, String> action) {
        Player p = player(name);
        if (p != null) System.out.println("[" + p.getName() + " " + verb + "] " + action.apply(p));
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
            String slot = i < 36 ? "slot " + i + (i == p.getInventory().getHeldItemSlot() ? " (held)" : "") : EQUIPMENT.get(i - 36);
            if (inv.getItem(i) != null) System.out.println(n + slot + ": " + ChatColor.stripColor(inv.getItem(i).toString()));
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
