// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends Event implements Cancellable {
    private final Player player;
    private final Entity rightClicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEntityEvent(Player player, Entity rightClicked, EquipmentSlot hand) {
        this.player = player;
        this.rightClicked = rightClicked;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }
    public Entity getRightClicked() { return rightClicked; }
    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
