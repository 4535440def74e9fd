// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Carries only the entity; Paper's event also gives the explosion radius and a fire flag.
 */
public class ExplosionPrimeEvent extends Event implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public ExplosionPrimeEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
