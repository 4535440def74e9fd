// Stand-in for Paper's API (not Paper's code).
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
