// Stand-in for Minecraft 1.21.1's VaultBlockEntity: the plain vanilla part of key insertion and ticking.
package net.minecraft.world.level.block.entity.vault;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.neoforged.fml.loading.MixinWrappers;

/**
 * Keeps its data in memory only, with no saving, loading or client data, unlike vanilla's vault
 * block entity.
 */
public class VaultBlockEntity extends BlockEntity {
    private final VaultServerData serverData = new VaultServerData();
    private final VaultSharedData sharedData = new VaultSharedData();
    private VaultConfig config = VaultConfig.DEFAULT;

    public VaultBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public VaultConfig getConfig() { return config; }
    public void setConfig(VaultConfig config) { this.config = config; }
    public VaultServerData getServerData() { return serverData; }
    public VaultSharedData getSharedData() { return sharedData; }

    @Override
    public void serverTick(ServerLevel level) {
        Server.tick(level, worldPosition, level.getBlockState(worldPosition), config, serverData, sharedData);
    }

    public static final class Server {
        static final int UNLOCK_TICKS = 14, EJECT_TICKS = 20;

        private Server() {}

        /** The entry point as the mod's mixins leave it: their @WrapMethod handlers run around the vanilla body. */
        public static void tryInsertKey(ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                                        VaultServerData serverData, VaultSharedData sharedData, Player player, ItemStack stack) {
            MixinWrappers.run("tryInsertKey", a -> {
                insertKey((ServerLevel) a[0], (BlockPos) a[1], (BlockState) a[2], (VaultConfig) a[3],
                        (VaultServerData) a[4], (VaultSharedData) a[5], (Player) a[6], (ItemStack) a[7]);
                return null;
            }, level, pos, state, config, serverData, sharedData, player, stack);
        }

        public static void tick(ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                                VaultServerData serverData, VaultSharedData sharedData) {
            MixinWrappers.run("tick", a -> {
                tickVault((ServerLevel) a[0], (BlockPos) a[1], (BlockState) a[2], (VaultConfig) a[3],
                        (VaultServerData) a[4], (VaultSharedData) a[5]);
                return null;
            }, level, pos, state, config, serverData, sharedData);
        }

        /**
         * A fitting key from a player not yet rewarded opens a vault that is not inactive: the key is
         * taken, the loot queued, the player recorded and the vault unlocks. No loot, nothing happens.
         */
        private static void insertKey(ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                                      VaultServerData serverData, VaultSharedData sharedData, Player player, ItemStack stack) {
            // Rejections here are silent and success plays no sound. Vanilla plays a failure sound
            // for a wrong key or an already rewarded player.
            ItemStack key = config.keyItem();
            if (config.lootTable().equals(BuiltInLootTables.EMPTY) || key.isEmpty()
                    || state.getValue(VaultBlock.STATE) == VaultState.INACTIVE
                    || !ItemStack.isSameItemSameComponents(stack, key) || stack.getCount() < key.getCount()
                    || serverData.hasRewardedPlayer(player)) {
                return;
            }
            // Rolls the table with no context. Vanilla passes the vault's position, the player and
            // the player's luck.
            List<ItemStack> loot = level.getServer().getLootTable(config.lootTable()).getRandomItems();
            if (loot.isEmpty()) return;
            if (!player.isCreative()) stack.shrink(key.getCount());
            serverData.setItemsToEject(loot);
            sharedData.setDisplayItem(serverData.getNextItemToEject());
            serverData.pauseStateUpdatingUntil(level.getGameTime() + UNLOCK_TICKS);
            level.setBlock(pos, state.setValue(VaultBlock.STATE, VaultState.UNLOCKING), Block.UPDATE_ALL);
            serverData.addToRewardedPlayers(player);
        }

        /**
         * Inactive and active vaults follow the unrewarded players in range; an unlocking vault starts
         * ejecting, one stack every EJECT_TICKS, then turns active or inactive.
         */
        private static void tickVault(ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                                      VaultServerData serverData, VaultSharedData sharedData) {
            if (level.getGameTime() < serverData.stateUpdatingResumesAt()) return;
            VaultState current = state.getValue(VaultBlock.STATE);
            VaultState next = switch (current) {
                case INACTIVE, ACTIVE -> watch(level, pos, config, serverData, sharedData,
                        current == VaultState.INACTIVE ? config.activationRange() : config.deactivationRange());
                case UNLOCKING -> {
                    serverData.pauseStateUpdatingUntil(level.getGameTime() + EJECT_TICKS);
                    yield VaultState.EJECTING;
                }
                case EJECTING -> {
                    if (serverData.getItemsToEject().isEmpty()) {
                        yield watch(level, pos, config, serverData, sharedData, config.deactivationRange());
                    }
                    // The stack appears still above the block, with no velocity. Vanilla ejects it
                    // dispenser-style, with motion and an effect.
                    level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                            serverData.popNextItemToEject()));
                    sharedData.setDisplayItem(serverData.getNextItemToEject());
                    serverData.pauseStateUpdatingUntil(level.getGameTime() + EJECT_TICKS);
                    yield VaultState.EJECTING;
                }
            };
            if (next != current) level.setBlock(pos, state.setValue(VaultBlock.STATE, next), Block.UPDATE_ALL);
        }

        private static VaultState watch(ServerLevel level, BlockPos pos, VaultConfig config, VaultServerData serverData,
                                        VaultSharedData sharedData, double range) {
            sharedData.updateConnectedPlayersWithinRange(level, pos, serverData, config, range);
            return sharedData.hasConnectedPlayers() ? VaultState.ACTIVE : VaultState.INACTIVE;
        }
    }
}
