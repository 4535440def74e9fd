// Stand-in for Paper's API (not Paper's code): a configuration kept in a file, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private FileConfiguration defaults;

    public FileConfiguration getDefaults() { return defaults; }
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
