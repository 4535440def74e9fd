// Stand-in for Paper's API (not Paper's code): one flat world (ground at y 64) with its clock and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class World {
    public static final int GROUND_Y = 64;

    private final String name;
    private final Server server;
    private final Map<String, Material> placed = new HashMap<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long time;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public long getTime() { return time; }
    public void setTime(long time) { this.time = Math.floorMod(time, 24000L); }

    /** The host's clock: one tick of the day and of the entities' effects, unless the server tick is frozen. */
    public void tick() {
        if (server.getServerTickManager().isFrozen()) return;
        setTime(time + 1);
        for (Entity e : getEntities()) if (e instanceof LivingEntity le) le.tickEffects();
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    public Material getTypeAt(int x, int y, int z) {
        Material m = placed.get(x + "," + y + "," + z);
        if (m != null) return m;
        return (y <= GROUND_Y && y >= getMinHeight()) ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) { placed.put(x + "," + y + "," + z, type); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getTypeAt(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    public Block getHighestBlockAt(Location loc) {
        int x = loc.getBlockX(), z = loc.getBlockZ();
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> T spawn(Location loc, Class<T> type) { return spawn(loc, type, null); }

    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> before) {
        T e;
        try {
            e = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), ex);
        }
        e.teleport(loc);
        if (before != null) before.accept(e);
        addEntity(e);
        return e;
    }

    /**
     * Drops exactly at the location here, where Bukkit adds a small random offset.
     */
    public Item dropItemNaturally(Location loc, ItemStack stack) {
        Item item = spawn(loc, Item.class);
        item.setItemStack(stack);
        return item;
    }

    /**
     * Only logs a line here: no lightning entity, damage or fire, which Bukkit's strike creates.
     */
    public void strikeLightning(Location loc) {
        server.log("* lightning strikes at " + loc);
    }

    /**
     * Only logs the power here and returns true whatever the flags; the game's explosion damages
     * entities and breaks blocks when asked.
     */
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
        server.log("* explosion of power " + power + " at " + loc);
        return true;
    }

    /**
     * Empty here, so no particle reaches any player.
     */
    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) {}
}
