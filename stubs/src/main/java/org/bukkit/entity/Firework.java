// Stand-in for Paper's API (not Paper's code): a firework rocket, detonated on request.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();

    public FireworkMeta getFireworkMeta() { return meta.clone(); }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta.clone(); }
    public void detonate() { remove(); }
}
