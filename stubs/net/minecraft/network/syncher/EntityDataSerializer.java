// Stand-in for Minecraft 1.21.1's EntityDataSerializer: the type tag of a synched value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {}
