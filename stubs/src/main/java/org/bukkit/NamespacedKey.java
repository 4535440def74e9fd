// Stand-in for Paper's API (not Paper's code).
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * No character check here; Bukkit throws on an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return (namespace + ":" + key).hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
