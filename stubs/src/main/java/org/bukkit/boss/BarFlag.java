// Stand-in for Paper's API (not Paper's code).
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
