// Stand-in for Paper's API (not Paper's code): a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    /**
     * Bad YAML throws here, while Paper catches the error, logs it and returns an empty
     * configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        Object root = new Yaml().load(reader);
        if (root instanceof Map<?, ?> m) c.fill(m);
        return c;
    }

    public void loadFromString(String contents) {
        Object root = new Yaml().load(contents);
        // A top level that is not a map is silently ignored here; Paper throws
        // InvalidConfigurationException.
        if (root instanceof Map<?, ?> m) fill(m);
    }

    private void fill(Map<?, ?> m) {
        for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    public void addDefault(String path, Object value) {
        if (getDefaults() == null) setDefaults(new YamlConfiguration());
        getDefaults().set(path, value);
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && getDefaults() != null) {
            for (String key : getDefaults().getKeys(true)) {
                if (!getDefaults().isConfigurationSection(key) && !isSet(key)) set(key, getDefaults().get(key));
            }
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        Map<String, Object> values = toMap();
        if (!values.isEmpty()) out.append(new Yaml(dump).dump(values));
        return out.toString();
    }
}
