// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockDropItemEvent extends Event implements Cancellable {
    private final Block block;
    private final BlockState blockState;
    private final Player player;
    private final List<Item> items;
    private boolean cancelled;

    public BlockDropItemEvent(Block block, BlockState blockState, Player player, List<Item> items) {
        this.block = block;
        this.blockState = blockState;
        this.player = player;
        this.items = items;
    }

    public Block getBlock() { return block; }
    public BlockState getBlockState() { return blockState; }
    public Player getPlayer() { return player; }
    public List<Item> getItems() { return items; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
