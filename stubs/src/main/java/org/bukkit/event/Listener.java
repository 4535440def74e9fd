// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event;

public interface Listener {
}
