// Stand-in for Minecraft 1.21.1's BuiltInLootTables: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> EMPTY = key("empty");
    public static final ResourceKey<LootTable> TRIAL_CHAMBERS_REWARD = key("chests/trial_chambers/reward");
    public static final ResourceKey<LootTable> TRIAL_CHAMBERS_REWARD_OMINOUS = key("chests/trial_chambers/reward_ominous");

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(path));
    }

    private BuiltInLootTables() {}
}
