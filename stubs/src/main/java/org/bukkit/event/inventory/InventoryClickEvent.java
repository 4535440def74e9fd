// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;
    private final Inventory clickedInventory;
    private final ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot, Inventory clickedInventory, ItemStack currentItem) {
        this.view = view;
        this.slot = slot;
        this.clickedInventory = clickedInventory;
        this.currentItem = currentItem;
    }

    public InventoryView getView() { return view; }
    public int getSlot() { return slot; }
    public Inventory getClickedInventory() { return clickedInventory; }
    /**
     * The item given at construction, not the slot's present content as Paper reads it.
     */
    public ItemStack getCurrentItem() { return currentItem; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Inventory getInventory() { return view.getTopInventory(); }
}
