// Stand-in for Minecraft 1.21.1's VaultBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Has no FACING property, unlike vanilla, whose default state also faces north.
 */
public class VaultBlock extends Block implements EntityBlock {
    public static final Property<VaultState> STATE = new Property<>("vault_state");
    public static final Property<Boolean> OMINOUS = new Property<>("ominous");

    public VaultBlock() {
        registerDefaultState(defaultBlockState().setValue(STATE, VaultState.INACTIVE).setValue(OMINOUS, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new VaultBlockEntity(pos, state); }
}
