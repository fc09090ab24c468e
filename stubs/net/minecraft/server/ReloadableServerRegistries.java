// Stand-in for Minecraft 1.21.1's ReloadableServerRegistries: the loot tables of the data packs.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final MinecraftServer server;

        public Holder(MinecraftServer server) { this.server = server; }

        public LootTable getLootTable(ResourceKey<LootTable> key) { return server.getLootTable(key); }
    }
}
