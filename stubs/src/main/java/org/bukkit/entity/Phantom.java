// Stand-in for Paper's API (not Paper's code).
package org.bukkit.entity;

public class Phantom extends LivingEntity {
}
