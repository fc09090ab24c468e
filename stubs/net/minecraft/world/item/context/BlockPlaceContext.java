// Stand-in for Minecraft 1.21.1's BlockPlaceContext: the placer's horizontal facing.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;

public record BlockPlaceContext(Direction getHorizontalDirection) {}
