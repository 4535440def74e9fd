// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.source = source;
        this.item = item;
        this.destination = destination;
    }

    public Inventory getSource() { return source; }
    /**
     * There is no setItem here, so the moved item cannot be replaced.
     */
    public ItemStack getItem() { return item; }
    public Inventory getDestination() { return destination; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
