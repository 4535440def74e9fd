// Stand-in for Paper's API (not Paper's code).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
