// Stand-in for Minecraft 1.21.1's Property: a named block state value.
package net.minecraft.world.level.block.state.properties;

public record Property<T extends Comparable<T>>(String name) {}
