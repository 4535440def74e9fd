package io.zenbevan.nakedandbound;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class JoinGateListener implements Listener {

    private final NakedAndBoundPlugin plugin;
    private final GameState state;

    public JoinGateListener(NakedAndBoundPlugin plugin, GameState state) {
        this.plugin = plugin;
        this.state = state;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("join-lock.enabled", false)) return;

        // If not active, allow join
        if (!state.isActive()) return;

        // If no players were recorded (safety), don't hard-lock
        if (state.getActivePlayersSnapshot().isEmpty()) return;

        UUID id = e.getUniqueId();
        if (state.isPlayerRecorded(id)) return;

        String name = e.getName();

        String kickMsg = cfg.getString("join-lock.kick-message",
                "&cA run is in progress.\n&7Please check back later.");

        // Disallow the login
        e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, color(kickMsg));

        // Admin notice (needs to be thread-safe)
        Bukkit.getScheduler().runTask(plugin, () -> {
            String notice = color("&7[Naked && Bound]&f " + name + " &7tried to join during an active run.");
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("zenbevan.nakedbound.admin")) {
                    p.sendMessage(notice);
                }
            }
            Bukkit.getLogger().info(ChatColor.stripColor(notice));
        });
    }

    private static String color(String s) {
        if (s == null) return "";
        // Escape && before translating, so "&&" shows as "&" instead of another formatting code
        s = s.replace("&&", "\u0000");
        s = ChatColor.translateAlternateColorCodes('&', s);
        return s.replace("\u0000", "&");
    }
}
