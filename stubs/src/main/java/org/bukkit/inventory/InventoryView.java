// Stand-in for Paper's API (not Paper's code): an open menu over the player's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public String getTitle() { return top.getTitle(); }
}
