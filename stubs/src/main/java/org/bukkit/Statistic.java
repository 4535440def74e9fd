// Stand-in for Paper's API (not Paper's code).
package org.bukkit;

public enum Statistic {
    TIME_SINCE_REST
}
