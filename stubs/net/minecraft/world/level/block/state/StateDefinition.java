// Stand-in for Minecraft 1.21.1's StateDefinition: only its Builder; the stand-in's states take any property.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    public static class Builder<O, S> {
        public Builder<O, S> add(Property<?>... properties) { return this; }
    }
}
