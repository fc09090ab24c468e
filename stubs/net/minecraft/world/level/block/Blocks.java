// Stand-in for Minecraft 1.21.1's Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block VAULT = new VaultBlock();

    private Blocks() {}
}
