// Stand-in for Paper's API (not Paper's code): an entity with a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID id;
    private Location location;
    private Vector velocity = new Vector();
    private int fireTicks;
    private boolean dead;

    public Entity() { this(UUID.randomUUID()); }

    protected Entity(UUID id) { this.id = id; }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }

    /**
     * Always moves and returns true here, with no teleport event that listeners could cancel as in
     * Paper.
     */
    public boolean teleport(Location to) {
        this.location = to.clone();
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    public boolean isDead() { return dead; }
    protected void setDead(boolean dead) { this.dead = dead; }

    public void remove() {
        dead = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    /** Stand-in: whether the entity stands on solid ground. */
    public boolean isOnGround() {
        if (location == null) return false;
        double y = location.getY();
        return y == Math.floor(y) && location.getWorld().getTypeAt(location.getBlockX(), (int) y - 1, location.getBlockZ()).isSolid();
    }
}
