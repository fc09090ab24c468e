// Stand-in for Minecraft 1.21.1's ResourceManagerReloadListener: runs once per resource reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
