// Stand-in for Paper's API (not Paper's code): what plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> m = new Yaml().load(in);
        this.yaml = m == null ? Map.of() : m;
    }

    /**
     * A missing key gives the string "null" here, unlike Bukkit, whose constructor rejects a
     * plugin.yml that lacks name, version or main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : new LinkedHashMap<>();
    }

    /** Whether a permission is declared with {@code default: true}. */
    public boolean isDefaultTrue(String permission) {
        Object perms = yaml.get("permissions");
        if (!(perms instanceof Map<?, ?> all)) return false;
        Object p = all.get(permission);
        return p instanceof Map<?, ?> m && "true".equals(String.valueOf(m.get("default")));
    }
}
