/*
 * Translates & colour codes in chat text, giving an empty string for null, and builds the chat
 * prefix from the messages.prefix config entry.
 */
package io.zenbevan.nakedandbound;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/** Chat text helpers: & colour codes and the configured prefix. */
public final class Text {

    private Text() {}

    public static String c(String s) {
        if (s == null) return "";
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    public static String prefix(FileConfiguration config) {
        return c(config.getString("messages.prefix"));
    }
}
