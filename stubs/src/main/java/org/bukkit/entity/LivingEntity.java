// Stand-in for Paper's API (not Paper's code): health, the max-health attribute and potion effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Integer> ticksLeft = new LinkedHashMap<>();
    private double health = 20.0;
    private double absorption;
    private LivingEntity target;

    public LivingEntity() {}

    protected LivingEntity(UUID id) { super(id); }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        double max = maxHealth.getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + health + ")");
        }
        this.health = health;
        if (health <= 0) setDead(true);
    }

    /**
     * Every attribute but MAX_HEALTH gives null here.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public void setAbsorptionAmount(double amount) { this.absorption = amount; }

    /**
     * No EntityPotionEffectEvent is fired here, so nothing can cancel it; in Paper a cancelled
     * event makes this return false.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        ticksLeft.put(effect.getType(), effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        ticksLeft.remove(type);
    }

    /** The host's clock for effects: each tick they run down, and end when their time is up (a negative time never ends). */
    public void tickEffects() {
        for (PotionEffectType type : new ArrayList<>(ticksLeft.keySet())) {
            int left = ticksLeft.get(type);
            if (left < 0) continue;
            if (left <= 1) removePotionEffect(type);
            else ticksLeft.put(type, left - 1);
        }
    }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    // Mob targeting (Pillager, Phantom).
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
