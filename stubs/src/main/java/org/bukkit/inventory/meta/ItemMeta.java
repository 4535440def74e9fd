// Stand-in for Paper's API (not Paper's code): display name, lore and damage of an item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private int damage;

    protected ItemMeta() {}

    /** The meta a new stack of this material has: every meta is Damageable; armor has an ArmorMeta. */
    public static ItemMeta of(Material type) {
        String n = type.name();
        if (type == Material.FIREWORK_ROCKET) return new FireworkMeta();
        if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")) return new ArmorMeta();
        return new Plain();
    }

    private static final class Plain extends ItemMeta implements Damageable {}

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    // Damageable's members, for the metas that implement it.
    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (displayName != null) b.append('"').append(displayName).append('"');
        if (damage > 0) b.append(b.length() > 0 ? " " : "").append("damage ").append(damage);
        if (lore != null) for (String l : lore) b.append("\n      ").append(l);
        return b.toString();
    }
}
