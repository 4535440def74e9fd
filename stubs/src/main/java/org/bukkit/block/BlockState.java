// Stand-in for Paper's API (not Paper's code): a block's type as it was.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Material type;

    public BlockState(Material type) { this.type = type; }

    public Material getType() { return type; }
}
