// Stand-in for Paper's API (not Paper's code): an arrow in flight, the projectile of the console's `attack ARROW ...`.
package org.bukkit.entity;

public class Arrow extends Entity implements Projectile {
    private Object shooter;

    @Override public Object getShooter() { return shooter; }
    @Override public void setShooter(Object shooter) { this.shooter = shooter; }
}
