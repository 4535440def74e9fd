// Stand-in for Paper's API (not Paper's code): slots 0-35, then boots, leggings, chestplate, helmet (36-39), off hand (40).
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int heldSlot; // the hotbar slot held in the main hand (0-8)

    public PlayerInventory(Player owner) {
        super(null, 41, owner.getName());
    }

    @Override protected int storageSize() { return 36; }
    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Any value is stored here; Paper throws for a slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    public ItemStack getItem(EquipmentSlot slot) { return slot == EquipmentSlot.HAND ? getItemInMainHand() : getItemInOffHand(); }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, items == null || i >= items.length ? null : items[i]);
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(org.bukkit.Material.AIR) : item; }
}
