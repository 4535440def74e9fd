// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityRegainHealthEvent extends Event implements Cancellable {
    private final Entity entity;
    private double amount;
    private final RegainReason regainReason;
    private boolean cancelled;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        this.entity = entity;
        this.amount = amount;
        this.regainReason = regainReason;
    }

    public Entity getEntity() { return entity; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public RegainReason getRegainReason() { return regainReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum RegainReason { SATIATED, REGEN, MAGIC, MAGIC_REGEN, EATING, CUSTOM }
}
