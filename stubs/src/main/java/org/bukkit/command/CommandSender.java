// Stand-in for Paper's API (not Paper's code).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    String getName();
}
