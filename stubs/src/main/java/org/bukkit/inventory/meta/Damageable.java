// Stand-in for Paper's API (not Paper's code).
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();
    void setDamage(int damage);
}
