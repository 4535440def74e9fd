// Stand-in for Paper's API (not Paper's code).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
