// Stand-in for Paper's server (not Paper's code): the console, which holds every permission.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final Server server;

    public ConsoleSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.log(message); }
    @Override public void sendMessage(Component message) { server.log(PlainTextComponentSerializer.plainText().serialize(message)); }
    /**
     * Grants every node, unlike Paper's console, which lacks permissions declared with default
     * false.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
