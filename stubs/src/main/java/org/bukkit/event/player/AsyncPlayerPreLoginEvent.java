// Stand-in for Paper's API (not Paper's code): a log-in that a handler may refuse.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/**
 * Offers only disallow, which records the result and the message; Paper's event also has allow,
 * setLoginResult and the player's address.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
