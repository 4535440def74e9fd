// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Paper's event also tells whether flight is turning on or off; this stub does not.
 */
public class PlayerToggleFlightEvent extends Event implements Cancellable {
    private final Player player;
    private boolean cancelled;

    public PlayerToggleFlightEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
