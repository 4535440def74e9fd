// Stand-in for Paper's server (not Paper's code): loads the plugin from its plugin.yml, ticks the world
// and the scheduler, holds the players and does the host's part of what happens to them.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

import standin.ConsoleSender;
import standin.OfflineRecord;
import standin.Scheduler;

public class Server {
    /** The file in the server's folder that keeps each world's time of day and the known players across a restart. */
    private static final String STATE = "standin.properties";

    private final File root;
    private final Scheduler scheduler = new Scheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServerTickManager tickManager = new ServerTickManager();
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>(); // every player that ever joined, by id
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Logger logger = Logger.getLogger("Server");
    private final List<String> lines = new ArrayList<>();
    private final CommandSender console = new ConsoleSender(this);
    private boolean echo;
    private JavaPlugin plugin;

    /** A server whose run folder (holding plugins/) is {@code root}. */
    public Server(File root) {
        this.root = root;
        worlds.add(new World(this, "world"));
        Bukkit.setServer(this);
        Properties kept = new Properties();
        try (Reader in = new FileReader(new File(root, STATE))) {
            kept.load(in);
        } catch (IOException none) {
            return; // a new server folder
        }
        for (String key : kept.stringPropertyNames()) {
            String value = kept.getProperty(key);
            if (key.startsWith("time.") && getWorld(key.substring(5)) != null) getWorld(key.substring(5)).setTime(Long.parseLong(value));
            if (key.startsWith("player.")) known.put(UUID.fromString(key.substring(7)), value);
        }
    }

    // ---- the host's side: start, tick, stop ----

    /** Reads plugin.yml from the loader, creates the plugin's main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found");
            desc = new PluginDescriptionFile(in);
        }
        Class<?> main = Class.forName(desc.getMain(), true, loader);
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, desc, new File(new File(root, "plugins"), desc.getName()));
        for (Map.Entry<String, Map<String, Object>> c : desc.getCommands().entrySet()) {
            Object usage = c.getValue() == null ? null : c.getValue().get("usage");
            // Only each command's own name is registered here; a real server also registers the
            // aliases listed in plugin.yml.
            commands.put(c.getKey(), new PluginCommand(c.getKey(), usage == null ? null : usage.toString()));
        }
        logger.info("Enabling " + desc.getName() + " v" + desc.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** One tick: the world clocks, then the scheduled tasks. */
    public void tick() {
        for (World w : worlds) w.tick();
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            logger.info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll();
        }
        // Only each world's time and the known names outlast a restart here; placed blocks,
        // entities, positions and inventories are lost, where a real server saves its worlds and
        // player data.
        Properties kept = new Properties();
        for (World w : worlds) kept.setProperty("time." + w.getName(), String.valueOf(w.getTime()));
        for (Map.Entry<UUID, String> p : known.entrySet()) kept.setProperty("player." + p.getKey(), p.getValue());
        try (Writer out = new FileWriter(new File(root, STATE))) {
            kept.store(out, "Stand-in server: each world's time of day and the players known by id");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save " + STATE, e);
        }
    }

    public void setEcho(boolean echo) { this.echo = echo; }

    /** Prints a line of what players and the console receive, colour codes stripped. */
    public void log(String line) {
        String plain = ChatColor.stripColor(line);
        lines.add(plain);
        if (echo) System.out.println(plain);
    }

    /** Every line received so far. */
    public List<String> getLines() { return lines; }

    // ---- what the plugin calls ----

    public String getName() { return "Stand-in"; }
    public String getVersion() { return "stand-in (MC: 1.21)"; }
    /**
     * Always offline mode here, so player ids come from offlineId; a real server reports its
     * online-mode setting, which defaults to true.
     */
    public boolean getOnlineMode() { return false; }
    public Logger getLogger() { return logger; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServerTickManager getServerTickManager() { return tickManager; }
    public List<World> getWorlds() { return Collections.unmodifiableList(worlds); }
    public CommandSender getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : players.values()) if (p.isOnline()) out.add(p);
        return Collections.unmodifiableList(out);
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = players.get(id);
        return p != null ? p : new OfflineRecord(id, known.get(id));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return new OfflineRecord(offlineId(name), name);
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public BossBar registerBossBar(BossBar bar) {
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars(Player p) {
        List<BossBar> out = new ArrayList<>();
        for (BossBar b : bossBars) if (b.isVisible() && b.getPlayers().contains(p)) out.add(b);
        return out;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.startsWith("/") ? line.substring(1).split(" ", -1) : line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase(java.util.Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (args.length > 0 && args[args.length - 1].isEmpty()) args = Arrays.copyOf(args, args.length - 1);
        try {
            // No plugin.yml permission is checked before the executor runs here, unlike a real
            // server, which refuses a sender lacking it.
            if (!cmd.getExecutor().onCommand(sender, cmd, parts[0], args) && cmd.getUsage() != null) {
                sender.sendMessage(cmd.getUsage().replace("<command>", parts[0]));
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.startsWith("/") ? line.substring(1).split(" ", -1) : line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase(java.util.Locale.ROOT));
        if (cmd == null || cmd.getTabCompleter() == null || parts.length < 2) return List.of();
        List<String> out = cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        if (out != null) return out;
        List<String> names = new ArrayList<>();
        for (Player p : getOnlinePlayers()) names.add(p.getName());
        return names;
    }

    /** Whether plugin.yml grants a permission to everyone ({@code default: true}). */
    public boolean isDefaultPermission(String permission) {
        return plugin != null && plugin.getDescription().isDefaultTrue(permission);
    }

    // ---- the host's part of what players do ----

    /** A player logs in: refused when a pre-login handler disallows it, else joins at the spawn. */
    public Player join(String name, boolean op) {
        UUID id = offlineId(name);
        // The pre-login event runs on the calling thread here, not on the separate login thread a
        // real server uses.
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            log("[" + name + " kicked] " + pre.getKickMessage());
            return null;
        }
        Player p = players.get(id);
        if (p == null) {
            p = new Player(this, name, id);
            p.teleport(new Location(worlds.get(0), 0.5, World.GROUND_Y + 1, 0.5));
            players.put(id, p);
        }
        known.put(id, name);
        p.setOp(op);
        p.setOnline(true);
        p.getWorld().addEntity(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        if (p.getOpenInventory() != null) p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        p.getWorld().removeEntity(p);
    }

    /** Damage from the host: the event is fired and, if not cancelled, the health drops by the final damage. */
    public EntityDamageEvent hurt(LivingEntity victim, double amount, EntityDamageEvent.DamageCause cause) {
        return damage(victim, new EntityDamageEvent(victim, cause, amount));
    }

    /** One entity hits another (a projectile's hit is PROJECTILE damage), as with {@link #hurt}. */
    public EntityDamageEvent attack(Entity damager, LivingEntity victim, double amount) {
        return damage(victim, new EntityDamageByEntityEvent(damager, victim,
                damager instanceof Projectile ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    private EntityDamageEvent damage(LivingEntity victim, EntityDamageEvent e) {
        pluginManager.callEvent(e);
        // Health drops by the final damage here and the absorption amount stays untouched, where
        // the game spends absorption before health.
        if (!e.isCancelled()) victim.setHealth(Math.max(0.0, victim.getHealth() - e.getFinalDamage()));
        return e;
    }

    /** A player eats or drinks an item: unless cancelled one is used up, and golden apples give their effects. */
    public PlayerItemConsumeEvent eat(Player p, Material type) {
        PlayerItemConsumeEvent e = new PlayerItemConsumeEvent(p, new ItemStack(type));
        pluginManager.callEvent(e);
        if (e.isCancelled()) return e;
        p.getInventory().removeOne(type);
        boolean enchanted = type == Material.ENCHANTED_GOLDEN_APPLE;
        if (enchanted || type == Material.GOLDEN_APPLE) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, enchanted ? 400 : 100, 1));
            p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, enchanted ? 3 : 0));
            p.setAbsorptionAmount(enchanted ? 16 : 4);
        }
        if (enchanted) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 6000, 0));
            p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 6000, 0));
        }
        return e;
    }

    /** A player moves: the move event is fired and, unless cancelled, the player stands where it says. */
    public void move(Player p, Location to) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) p.teleport(e.getTo());
    }

    /** A click on a slot of the player's open menu (the top inventory first, then the player's own). */
    public InventoryClickEvent click(Player p, int slot) {
        InventoryView view = p.getOpenInventory();
        if (view == null) return null;
        Inventory top = view.getTopInventory();
        // A slot past the top inventory is used directly as the player's own index, so the first
        // nine after the top are the hotbar here; a real view puts the main rows before the
        // hotbar.
        Inventory clicked = slot < top.getSize() ? top : p.getInventory();
        int local = slot < top.getSize() ? slot : slot - top.getSize();
        InventoryClickEvent e = new InventoryClickEvent(view, local, clicked, clicked.getItem(local));
        pluginManager.callEvent(e);
        return e;
    }

    /** Fires an event to the plugin's handlers and hands it back. */
    public <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** The block beside the player's feet, made of that material. */
    public Block blockBeside(Player p, Material type) {
        Location at = p.getLocation();
        Block b = at.getWorld().getBlockAt(at.getBlockX() + 1, at.getBlockY(), at.getBlockZ());
        b.setType(type);
        return b;
    }

    /** An entity of a type spawned beside a location: a projectile, a vehicle, an animal or another mob. */
    public Entity spawnBeside(Location at, String type) {
        Class<? extends Entity> c = switch (type) {
            case "ARROW" -> Arrow.class;
            case "BOAT" -> Boat.class;
            case "HORSE" -> AbstractHorse.class;
            case "COW", "PIG", "SHEEP", "CHICKEN" -> Animals.class;
            case "CREEPER" -> Creeper.class;
            case "PILLAGER" -> Pillager.class;
            case "PHANTOM" -> Phantom.class;
            default -> LivingEntity.class;
        };
        return at.getWorld().spawn(at.add(1, 0, 0), c);
    }

    /** A player breaks a block: unless cancelled, its drop goes into the inventory and a held tool wears by one. */
    public BlockBreakEvent breakBlock(Player p, Material type) {
        Block b = blockBeside(p, type);
        BlockBreakEvent e = fire(new BlockBreakEvent(b, p));
        if (e.isCancelled()) return e;
        b.setType(Material.AIR);
        // The drop is always one item of the block's own material here, whereas the game's drop
        // depends on the block and the tool.
        Item drop = new Item();
        drop.setItemStack(new ItemStack(type));
        BlockDropItemEvent d = fire(new BlockDropItemEvent(b, new BlockState(type), p, new ArrayList<>(List.of(drop))));
        if (!d.isCancelled()) for (Item i : d.getItems()) p.getInventory().addItem(i.getItemStack());
        ItemStack tool = p.getInventory().getItemInMainHand();
        if (tool.getType().getMaxDurability() <= 0) return e;
        PlayerItemDamageEvent w = fire(new PlayerItemDamageEvent(p, tool, 1));
        if (w.isCancelled()) return e;
        ItemMeta meta = tool.getItemMeta();
        meta.setDamage(meta.getDamage() + w.getDamage());
        tool.setItemMeta(meta);
        // A worn-out tool just vanishes here, without the PlayerItemBreakEvent a real server
        // fires.
        if (meta.getDamage() >= tool.getType().getMaxDurability()) p.getInventory().setItemInMainHand(null);
        return e;
    }

    /** A player crafts a recipe with that result: it reaches the inventory unless cleared or cancelled. */
    public boolean craft(Player p, Material type) {
        Recipe recipe = new Recipe(new ItemStack(type));
        CraftingInventory grid = new CraftingInventory(null);
        grid.setResult(recipe.getResult());
        fire(new PrepareItemCraftEvent(grid, recipe));
        if (grid.getResult() == null || grid.getResult().getType().isAir()) return false;
        if (fire(new CraftItemEvent(recipe, new InventoryView(p, grid))).isCancelled()) return false;
        p.getInventory().addItem(grid.getResult());
        return true;
    }

    /** A hopper moves an item into a block of that material; it arrives unless cancelled. */
    public InventoryMoveItemEvent hopper(Material into) {
        World w = worlds.get(0);
        Inventory from = new BlockHolder(w.getBlockAt(0, World.GROUND_Y + 1, 3), Material.HOPPER).getInventory();
        Inventory to = new BlockHolder(w.getBlockAt(0, World.GROUND_Y, 3), into).getInventory();
        InventoryMoveItemEvent e = fire(new InventoryMoveItemEvent(from, new ItemStack(Material.STONE), to));
        if (!e.isCancelled()) to.addItem(e.getItem());
        return e;
    }

    /** A block with an inventory, such as a hopper or a crafter. */
    private static final class BlockHolder implements BlockInventoryHolder {
        private final Block block;
        private final Inventory inventory;

        BlockHolder(Block block, Material type) {
            block.setType(type);
            this.block = block;
            this.inventory = new Inventory(this, 9, type.name());
        }

        @Override public Block getBlock() { return block; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /** The server-list ping: the MOTD after the plugin's handlers. */
    public String ping() {
        ServerListPingEvent e = new ServerListPingEvent("A Minecraft Server");
        pluginManager.callEvent(e);
        return e.getMotd();
    }
}
