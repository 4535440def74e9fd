// Stand-in for Paper's API (not Paper's code): an attribute with a base value and no modifiers.
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public void setBaseValue(double value) { this.base = value; }
    public double getValue() { return base; }
}
