/*
 * Pushes the shared health pool held in GameState onto each online player in survival mode.
 * setSharedHealth clamps and stores the value, saves through the plugin, then sets each such
 * player's max-health attribute and current health. Every write happens with GameState's
 * internal-update flag raised, and a finally block lowers it again.
 */
package io.zenbevan.nakedandbound;

import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public final class HealthSync {

    private final NakedAndBoundPlugin plugin;
    private final GameState state;

    public HealthSync(NakedAndBoundPlugin plugin, GameState state) {
        this.plugin = plugin;
        this.state = state;
    }

    /**
     * The floor is 1, so shared health never reaches 0 through this path: with a max of 40, a
     * value of -5 stores 1. The state is saved before it is applied to players.
     */
    public void setSharedHealth(double newHealthPoints) {
        double max = state.getMaxHealthPoints();
        double clamped = clamp(newHealthPoints, 1.0, max);
        state.setCurrentHealthPoints(clamped);
        plugin.saveState();
        applyToAllSurvival();
    }

    /**
     * A negative delta lowers health, for example 10 and -4 give 6, subject to the floor of 1 in
     * setSharedHealth.
     */
    public void addSharedHealth(double deltaPoints) {
        setSharedHealth(state.getCurrentHealthPoints() + deltaPoints);
    }

    public void applyToAllSurvival() {
        double max = state.getMaxHealthPoints();
        double cur = clamp(state.getCurrentHealthPoints(), 1.0, max);

        state.setInternalHealthUpdate(true);
        try {
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                // Players in other game modes are skipped. The max is set before the health so the
                // health clamp sees the new attribute value.
                if (p.getGameMode() != GameMode.SURVIVAL) continue;
                applyMaxInternal(p, max);
                applyHealthInternal(p, cur);
            }
        } finally {
            state.setInternalHealthUpdate(false);
        }
    }

    public void applyToPlayerIfSurvival(Player p) {
        if (p == null) return;
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        double max = state.getMaxHealthPoints();
        double cur = clamp(state.getCurrentHealthPoints(), 1.0, max);

        state.setInternalHealthUpdate(true);
        try {
            applyMaxInternal(p, max);
            applyHealthInternal(p, cur);
        } finally {
            state.setInternalHealthUpdate(false);
        }
    }

    public void syncAllNow() {
        applyToAllSurvival();
    }

    private void applyMaxInternal(Player p, double max) {
        AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
        if (attr != null) attr.setBaseValue(max);
    }

    /**
     * Health is clamped against the player's own max-health attribute, which can differ from the
     * shared max; dead players are skipped, and if isDead throws the write is still attempted.
     */
    private void applyHealthInternal(Player p, double health) {
        double playerMax = getPlayerMax(p);
        double clamped = clamp(health, 0.0, playerMax);

        // Skip dead players; if the value is rejected now, retry on the next tick
        try {
            if (p.isDead()) return;
        } catch (Throwable ignored) {}
        try {
            p.setHealth(clamped);
        } catch (IllegalArgumentException ignored) {
            // The retry runs on a later server tick, after the caller's finally has lowered the
            // flag, so the task raises and lowers it itself and re-reads the player's max before
            // writing.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                state.setInternalHealthUpdate(true);
                try {
                    double pm = getPlayerMax(p);
                    double c2 = clamp(health, 0.0, pm);
                    if (!p.isDead()) p.setHealth(c2);
                } catch (Throwable ignored2) {
                } finally {
                    state.setInternalHealthUpdate(false);
                }
            });
        }
    }

    private double getPlayerMax(Player p) {
        AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
        // 20.0 is used when the player has no max-health attribute.
        if (attr == null) return 20.0;
        return attr.getValue();
    }

    private static double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
