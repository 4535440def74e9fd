// Stand-in for Paper's API (not Paper's code): the effect types the plugin names or looks up by key.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType MINING_FATIGUE = register("mining_fatigue");
    public static final PotionEffectType STRENGTH = register("strength");
    public static final PotionEffectType JUMP_BOOST = register("jump_boost");
    public static final PotionEffectType REGENERATION = register("regeneration");
    public static final PotionEffectType RESISTANCE = register("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance");
    public static final PotionEffectType NIGHT_VISION = register("night_vision");
    public static final PotionEffectType WEAKNESS = register("weakness");
    public static final PotionEffectType ABSORPTION = register("absorption");
    public static final PotionEffectType LEVITATION = register("levitation");
    public static final PotionEffectType DOLPHINS_GRACE = register("dolphins_grace");
    public static final PotionEffectType DARKNESS = register("darkness");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    private static PotionEffectType register(String name) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(name));
        BY_KEY.put(t.key, t);
        return t;
    }

    /**
     * Only the fourteen types above exist here, so any other vanilla key gives null, where Bukkit
     * would find the type.
     */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }

    @Override public String toString() { return key.getKey().toUpperCase(java.util.Locale.ROOT); }
}
