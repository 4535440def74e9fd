// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Paper's event also gives the reason for the targeting; this stub has none.
 */
public class EntityTargetEvent extends Event implements Cancellable {
    private final Entity entity;
    private Entity target;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() { return entity; }
    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
