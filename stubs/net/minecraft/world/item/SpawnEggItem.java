// Stand-in for Minecraft 1.21.1's SpawnEggItem: only the type.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) { super(properties); }
}
