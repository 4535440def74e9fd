// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ExplosionPrimeEvent extends Event implements Cancellable {
    private final Entity entity;
    private float radius;
    private boolean cancelled;

    public ExplosionPrimeEvent(Entity entity, float radius) {
        this.entity = entity;
        this.radius = radius;
    }

    public Entity getEntity() { return entity; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
