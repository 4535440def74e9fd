// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final ItemStack bow;
    private boolean cancelled;

    public EntityShootBowEvent(LivingEntity entity, ItemStack bow) {
        this.entity = entity;
        this.bow = bow;
    }

    public LivingEntity getEntity() { return entity; }
    public ItemStack getBow() { return bow; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
