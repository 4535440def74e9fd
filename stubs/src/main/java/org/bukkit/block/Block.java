// Stand-in for Paper's API (not Paper's code): a block of the flat world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getY() { return y; }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }
}
