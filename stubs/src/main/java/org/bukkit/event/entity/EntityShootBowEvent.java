// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Carries only the shooter; Paper's event also gives the bow, the projectile, the force and the
 * hand.
 */
public class EntityShootBowEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private boolean cancelled;

    public EntityShootBowEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
