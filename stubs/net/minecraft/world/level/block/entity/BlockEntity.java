// Stand-in for Minecraft 1.21.1's BlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    private final BlockState blockState;

    protected BlockEntity(BlockPos pos, BlockState state) { this.worldPosition = pos; this.blockState = state; }
    /** The state in the level where it is placed, else the one it was made with. */
    public BlockState getBlockState() { return level == null ? blockState : level.getBlockState(worldPosition); }
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this(pos, state); }

    public boolean triggerEvent(int id, int param) { return false; }

    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }

    /** Stands for the server ticker vanilla's block hands out; most block entities do nothing. */
    public void serverTick(ServerLevel level) {}
}
