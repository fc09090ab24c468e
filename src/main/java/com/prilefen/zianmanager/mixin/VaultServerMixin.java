/*
 * Wraps the server-side vault key insertion and tick so that VaultCooldownRuntime can decide
 * whether and when the unmodified behaviour runs. Each wrapper packs the original call and its
 * arguments into a Runnable and hands that Runnable over.
 */
package com.prilefen.zianmanager.mixin;

import com.prilefen.zianmanager.VaultCooldownRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.block.entity.vault.VaultServerData;
import net.minecraft.world.level.block.entity.vault.VaultSharedData;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(VaultBlockEntity.Server.class)
public abstract class VaultServerMixin {
    @WrapMethod(method = "tryInsertKey")
    private static void zianmanager$insert(ServerLevel level, BlockPos pos, BlockState state,
            VaultConfig config, VaultServerData data, VaultSharedData shared, Player player,
            ItemStack stack, Operation<Void> original) {
        // The lambda captures every argument, so the runtime can run the original insertion later
        // without knowing its signature.
        Runnable vanilla = () -> original.call(level, pos, state, config, data, shared, player, stack);
        if (VaultCooldownRuntime.INSTANCE == null) return;
        VaultCooldownRuntime.INSTANCE.insert(level, pos, state, config, data, shared, player, stack, vanilla);
    }

    @WrapMethod(method = "tick")
    private static void zianmanager$tick(ServerLevel level, BlockPos pos, BlockState state,
            VaultConfig config, VaultServerData data, VaultSharedData shared,
            Operation<Void> original) {
        Runnable vanilla = () -> original.call(level, pos, state, config, data, shared);
        // With no runtime instance, the vault ticks exactly as it would unwrapped.
        if (VaultCooldownRuntime.INSTANCE == null) { vanilla.run(); return; }
        // Only level, position and server data are passed on. Config and shared data reach the
        // original only through the Runnable.
        VaultCooldownRuntime.INSTANCE.tick(level, pos, data, vanilla);
    }
}
