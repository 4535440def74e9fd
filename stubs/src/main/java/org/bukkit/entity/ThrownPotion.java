// Stand-in for Paper's API (not Paper's code).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ThrownPotion extends Entity implements Projectile {
    private ItemStack item;
    private Object shooter;

    public ItemStack getItem() { return item; }
    /**
     * Takes any item; Paper accepts only splash or lingering potions.
     */
    public void setItem(ItemStack item) { this.item = item; }
    @Override public Object getShooter() { return shooter; }
    @Override public void setShooter(Object shooter) { this.shooter = shooter; }
}
