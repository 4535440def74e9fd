// Stand-in for Paper's server (not Paper's code): a player known by id or name who is not online.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

public record OfflineRecord(UUID id, String name) implements OfflinePlayer {
    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    /**
     * Always false, unlike Paper.
     */
    @Override public boolean isOnline() { return false; }
}
