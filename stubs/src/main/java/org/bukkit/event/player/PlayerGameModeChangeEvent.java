// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Paper's event also gives the cause of the change and a cancel message; this stub has none.
 */
public class PlayerGameModeChangeEvent extends Event implements Cancellable {
    private final Player player;
    private final GameMode newGameMode;
    private boolean cancelled;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) {
        this.player = player;
        this.newGameMode = newGameMode;
    }

    public Player getPlayer() { return player; }
    public GameMode getNewGameMode() { return newGameMode; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
