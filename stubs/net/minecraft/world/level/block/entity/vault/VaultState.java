// Stand-in for Minecraft 1.21.1's VaultState: only the members this mod calls.
package net.minecraft.world.level.block.entity.vault;

public enum VaultState { INACTIVE, ACTIVE, UNLOCKING, EJECTING }
