// Stand-in for Paper's API (not Paper's code).
package org.bukkit.entity;

public class Creeper extends LivingEntity {
    private int maxFuseTicks = 30;

    public int getMaxFuseTicks() { return maxFuseTicks; }
    public void setMaxFuseTicks(int ticks) { this.maxFuseTicks = ticks; }
}
