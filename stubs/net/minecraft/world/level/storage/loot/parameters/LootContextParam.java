// Stand-in for Minecraft 1.21.1's LootContextParam.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {}
