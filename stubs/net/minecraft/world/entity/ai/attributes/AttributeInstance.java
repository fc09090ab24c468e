// Stand-in for Minecraft 1.21.1's AttributeInstance: a base value.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double base;
    public void setBaseValue(double value) { base = value; }
    public double getBaseValue() { return base; }
}
