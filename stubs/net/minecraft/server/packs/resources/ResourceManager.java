// Stand-in for Minecraft 1.21.1's ResourceManager: no resource pack content is served here.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    default Optional<Resource> getResource(ResourceLocation location) { return Optional.empty(); }
}
