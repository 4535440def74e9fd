// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {
    private final Entity entity;
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /** The damage after armor and effects: the stand-in applies none, so it is the damage. */
    public double getFinalDamage() { return damage; }

    /**
     * Paper's DamageCause has more constants than these, such as SUICIDE, FREEZE and SONIC_BOOM.
     */
    public enum DamageCause {
        BLOCK_EXPLOSION, CONTACT, CRAMMING, CUSTOM, DRAGON_BREATH, DROWNING, ENTITY_ATTACK, ENTITY_EXPLOSION,
        ENTITY_SWEEP_ATTACK, FALL, FIRE, FIRE_TICK, FLY_INTO_WALL, HOT_FLOOR, LAVA, LIGHTNING, MAGIC, POISON,
        PROJECTILE, STARVATION, SUFFOCATION, THORNS, VOID, WITHER
    }
}
