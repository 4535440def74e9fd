// Stand-in for Paper's API (not Paper's code): particles are accepted and show nothing.
package org.bukkit;

public enum Particle {
    DAMAGE_INDICATOR, FIREWORK, FLASH, HAPPY_VILLAGER
}
