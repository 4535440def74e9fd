// Stand-in for Paper's API (not Paper's code): the holder of a container block's inventory.
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
