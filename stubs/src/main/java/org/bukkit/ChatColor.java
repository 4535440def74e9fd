// Stand-in for Paper's API (not Paper's code): legacy colour codes.
package org.bukkit;

public final class ChatColor {

    private ChatColor() {}

    public static final char COLOR_CHAR = '\u00A7';
    /**
     * Lacks X and x, which Bukkit also translates and strips for hex colours.
     */
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String stripColor(String input) {
        if (input == null) return null;
        return input.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-OR]", "");
    }
}
