// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Paper's event also gives the experience orb that was the source; this stub has none.
 */
public class PlayerExpChangeEvent extends Event {
    private final Player player;
    private int amount;

    public PlayerExpChangeEvent(Player player, int amount) {
        this.player = player;
        this.amount = amount;
    }

    public Player getPlayer() { return player; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
}
