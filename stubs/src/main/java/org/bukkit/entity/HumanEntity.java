// Stand-in for Paper's API (not Paper's code).
package org.bukkit.entity;

import java.util.UUID;

public class HumanEntity extends LivingEntity {
    protected HumanEntity(UUID id) { super(id); }
}
