// Stand-in for Paper's API (not Paper's code).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VehicleEnterEvent extends Event implements Cancellable {
    private final Vehicle vehicle;
    private final Entity entered;
    private boolean cancelled;

    public VehicleEnterEvent(Vehicle vehicle, Entity entered) {
        this.vehicle = vehicle;
        this.entered = entered;
    }

    public Vehicle getVehicle() { return vehicle; }
    public Entity getEntered() { return entered; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
