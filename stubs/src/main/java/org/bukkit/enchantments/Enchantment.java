// Stand-in for Paper's API (not Paper's code): the enchantments the plugin reads.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override public String toString() { return key; }
}
