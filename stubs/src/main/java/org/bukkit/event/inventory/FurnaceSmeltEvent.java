// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class FurnaceSmeltEvent extends Event implements Cancellable {
    private final Block block;
    private final ItemStack source;
    private ItemStack result;
    private boolean cancelled;

    public FurnaceSmeltEvent(Block block, ItemStack source, ItemStack result) {
        this.block = block;
        this.source = source;
        this.result = result;
    }

    public Block getBlock() { return block; }
    public ItemStack getSource() { return source; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
