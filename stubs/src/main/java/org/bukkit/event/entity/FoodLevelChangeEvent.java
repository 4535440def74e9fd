// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Paper's event also gives the item that caused the change; this stub has none.
 */
public class FoodLevelChangeEvent extends Event implements Cancellable {
    private final HumanEntity entity;
    private int foodLevel;
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel) {
        this.entity = entity;
        this.foodLevel = foodLevel;
    }

    public HumanEntity getEntity() { return entity; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
