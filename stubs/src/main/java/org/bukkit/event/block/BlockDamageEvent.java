// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Carries only the block and the player; Paper's event also gives the item in hand and an
 * insta-break flag.
 */
public class BlockDamageEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private boolean cancelled;

    public BlockDamageEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
