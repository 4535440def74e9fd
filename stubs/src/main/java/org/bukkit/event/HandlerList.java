// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregister(listener);
    }
}
