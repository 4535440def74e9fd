package io.zenbevan.nakedandbound;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * Simple MOTD listener:
 * - Uses plain config values with %token% placeholders
 * - Supports & color codes
 * - Safe defaults
 */
public final class MotdListener implements Listener {

    private final NakedAndBoundPlugin plugin;
    private final GameState state;

    public MotdListener(NakedAndBoundPlugin plugin, GameState state) {
        this.plugin = plugin;
        this.state = state;
    }

    @EventHandler
    public void onPing(ServerListPingEvent e) {
        if (!plugin.getConfig().getBoolean("motd.enabled", false)) return;

        // Pick format
        String raw;
        if (state.getPhase() == GameState.Phase.STOPPED) {
            raw = plugin.getConfig().getString("motd.format.idle", "&bNaked && Bound &7- &aReady");
        } else {
            raw = plugin.getConfig().getString("motd.format.active", "&bNaked && Bound &cRUN IN PROGRESS");
        }

        // Replace simple tokens
        int day = state.getDay();
        int players = Bukkit.getOnlinePlayers().size();
        double hearts = state.getCurrentHealthPoints() / 2.0;
        String task = state.getCurrentTask();
        if (task == null || task.trim().isEmpty()) task = "None";
        String status = prettyStatus(state.getPhase());

        raw = raw.replace("%day%", String.valueOf(day))
                 .replace("%players%", String.valueOf(players))
                 .replace("%hearts%", trim1(hearts))
                 .replace("%task%", task)
                 .replace("%status%", status);

        // Colorize
        e.setMotd(color(raw));
    }

    private static String trim1(double d) {
        if (Math.abs(d - Math.round(d)) < 0.0001) {
            return Integer.toString((int) Math.round(d));
        }
        return String.format(Locale.US, "%.1f", d);
    }

    private static String color(String s) {
        if (s == null) return "";
        // Support classic color codes and && as a literal &
        s = s.replace("&&", "\u0000");
        s = ChatColor.translateAlternateColorCodes('&', s);
        return s.replace("\u0000", "&");
    }

    private static String prettyStatus(GameState.Phase phase) {
        if (phase == null) return "Unknown";
        return switch (phase) {
            case STOPPED -> "Stopped";
            case RUNNING -> "In Progress";
            case PAUSED -> "Paused";
            case FROZEN_DAY_END -> "Day Frozen";
            case FAILED -> "Failed";
        };
    }
}
