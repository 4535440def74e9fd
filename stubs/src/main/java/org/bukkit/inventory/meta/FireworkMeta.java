// Stand-in for Paper's API (not Paper's code).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta implements Damageable {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    public void addEffect(FireworkEffect effect) { effects.add(effect); }
    /**
     * No check here; Paper rejects a negative power.
     */
    public void setPower(int power) { this.power = power; }

    @Override
    public FireworkMeta clone() {
        FireworkMeta c = (FireworkMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }
}
