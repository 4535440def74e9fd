// Stand-in for Paper's API (not Paper's code): a section of a configuration; dotted paths make sections,
// values missing here are read from the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = null;
        this.fullPath = "";
    }

    private ConfigurationSection(FileConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private FileConfiguration root() { return root == null ? (FileConfiguration) this : root; }

    private Object defaultOf(String path) {
        FileConfiguration defaults = root().getDefaults();
        if (defaults == null || defaults == this) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
    }

    public Object get(String path) { return get(path, defaultOf(path)); }

    /**
     * The separator is always a dot here, and an empty path is looked up as a key; Paper's
     * separator is configurable, and there an empty path gives the section itself.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v != null ? v : def;
        }
        Object sub = map.get(path.substring(0, dot));
        return sub instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object sub = map.get(head);
            if (!(sub instanceof ConfigurationSection)) {
                if (value == null) return;
                sub = createSection(head);
            }
            ((ConfigurationSection) sub).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = createSection(path);
            for (Map.Entry<?, ?> e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            map.put(path, value);
        }
    }

    private ConfigurationSection createSection(String key) {
        ConfigurationSection s = new ConfigurationSection(root(), fullPath.isEmpty() ? key : fullPath + "." + key);
        map.put(key, s);
        return s;
    }

    /**
     * Keys of the defaults are never added here, unlike Paper, which adds them when the root's
     * options copy defaults.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    /** This section's values as plain maps, for saving. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    public boolean contains(String path) { return get(path) != null; }
    /**
     * Defaults are never counted here; in Paper, isSet also counts defaults when the root's
     * options copy defaults.
     */
    public boolean isSet(String path) { return get(path, null) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        Object v = get(path);
        return v != null ? v.toString() : null;
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, get(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0.0); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        }
        return out;
    }
}
