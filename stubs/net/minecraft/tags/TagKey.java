// Stand-in for Minecraft 1.21.1's TagKey: a tag's name with vanilla's members of it (no data packs here).
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location, Set<T> members) {}
