// Stand-in for Paper's API (not Paper's code): the server tick freeze, read by the world clock.
package org.bukkit;

public class ServerTickManager {
    private boolean frozen;

    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
}
