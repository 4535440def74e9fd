// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final PotionEffectType modifiedType;
    private final Cause cause;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffectType modifiedType, Cause cause) {
        this.entity = entity;
        this.modifiedType = modifiedType;
        this.cause = cause;
    }

    public LivingEntity getEntity() { return entity; }
    public PotionEffectType getModifiedType() { return modifiedType; }
    public Cause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /**
     * Only four causes here; Paper's Cause has many more.
     */
    public enum Cause { BEACON, PLUGIN, POTION_DRINK, COMMAND }
}
