// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player stops mining a block before it breaks. */
public class BlockDamageAbortEvent extends Event {
    private final Player player;

    public BlockDamageAbortEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
