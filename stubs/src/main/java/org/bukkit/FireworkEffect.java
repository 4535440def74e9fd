// Stand-in for Paper's API (not Paper's code): a firework effect, built and carried by the meta.
package org.bukkit;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE }

    private final Type type;
    private final boolean flicker, trail;

    private FireworkEffect(Type type, boolean flicker, boolean trail) {
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
    }

    public Type getType() { return type; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker, trail;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withFlicker() { this.flicker = true; return this; }
        public Builder withTrail() { this.trail = true; return this; }
        /**
         * Builds with no colour here, where Bukkit throws unless a colour was added.
         */
        public FireworkEffect build() { return new FireworkEffect(type, flicker, trail); }
    }
}
