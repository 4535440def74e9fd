// Stand-in for Paper's API (not Paper's code): a stack of a material with its meta and enchantments.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * One for items with durability, else 64 here; Paper uses each material's own limit, such as
     * 16.
     */
    public int getMaxStackSize() { return type.getMaxDurability() > 0 ? 1 : 64; }

    /** A copy of the meta: changes count once it is set back. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? ItemMeta.of(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /**
     * Any level and any enchantment are taken here; Paper's addEnchantment throws for a level out
     * of range or an item it does not fit.
     */
    public void addEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }
    public boolean containsEnchantment(Enchantment enchantment) { return enchantments.containsKey(enchantment); }
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && java.util.Objects.equals(String.valueOf(meta), String.valueOf(o.meta))
                && o.enchantments.equals(enchantments);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.enchantments = new HashMap<>(enchantments);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return type + (amount != 1 ? " x" + amount : "") + (meta == null ? "" : " " + meta) + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
