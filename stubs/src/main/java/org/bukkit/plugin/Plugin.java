// Stand-in for Paper's API (not Paper's code).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    PluginDescriptionFile getDescription();
    Logger getLogger();
    String getName();
    boolean isEnabled();
}
