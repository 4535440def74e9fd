// Stand-in for Paper's API (not Paper's code).
package org.bukkit.inventory.meta;

public class ArmorMeta extends ItemMeta implements Damageable {
}
