// Stand-in for Minecraft 1.21.1's VaultConfig: only the members this mod calls.
package net.minecraft.world.level.block.entity.vault;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.trialspawner.PlayerDetector;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public record VaultConfig(ResourceKey<LootTable> lootTable, double activationRange, double deactivationRange,
                          ItemStack keyItem, Optional<ResourceKey<LootTable>> overrideLootTableToDisplay,
                          PlayerDetector playerDetector, PlayerDetector.EntitySelector entitySelector) {
    public static final VaultConfig DEFAULT = new VaultConfig(BuiltInLootTables.TRIAL_CHAMBERS_REWARD, 4.0, 4.5,
            new ItemStack(Items.TRIAL_KEY), Optional.empty());

    public VaultConfig(ResourceKey<LootTable> lootTable, double activationRange, double deactivationRange,
                       ItemStack keyItem, Optional<ResourceKey<LootTable>> overrideLootTableToDisplay) {
        // Creative players go undetected here; the game's five-argument constructor takes
        // DEFAULT's detector, which includes creative players.
        this(lootTable, activationRange, deactivationRange, keyItem, overrideLootTableToDisplay,
                PlayerDetector.NO_CREATIVE_PLAYERS, PlayerDetector.EntitySelector.SELECT_FROM_LEVEL);
    }
}
