// Stand-in for Paper's API (not Paper's code).
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    /**
     * Ambient, particles and icon are stored with no getters, while Paper's PotionEffect exposes
     * them through isAmbient, hasParticles and hasIcon.
     */
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public String toString() { return type + " " + (amplifier + 1) + " (" + duration + " ticks)"; }
}
