// Stand-in for Paper's API (not Paper's code).
package org.bukkit.configuration.file;

/**
 * Only holds two values and is tied to no configuration, unlike Paper's options.
 */
public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() { return header; }
    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public boolean copyDefaults() { return copyDefaults; }
    public YamlConfigurationOptions copyDefaults(boolean value) { this.copyDefaults = value; return this; }
}
