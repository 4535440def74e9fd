// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends Event implements Cancellable {
    private final Player player;
    private ItemStack item;
    private boolean cancelled;

    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() { return player; }
    /**
     * Returns the stack itself, where Paper returns a copy.
     */
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
