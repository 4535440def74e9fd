// Stand-in for Paper's API (not Paper's code).
package org.bukkit.boss;

public enum BarColor {
    BLUE, GREEN, PINK, PURPLE, RED, WHITE,
    YELLOW
}
