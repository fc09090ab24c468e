// Stand-in for Minecraft 1.21.1's Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Apart from VAULT, every entry is a plain Block, so cactus, magma, campfire and the others have
 * none of vanilla's behaviour, such as contact damage.
 */
public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block STONE = new Block();
    public static final Block OBSIDIAN = new Block();
    public static final Block OAK_LOG = new Block();
    public static final Block DIRT = new Block();
    public static final Block MAGMA_BLOCK = new Block();
    public static final Block CACTUS = new Block();
    public static final Block CAMPFIRE = new Block();
    public static final Block SOUL_CAMPFIRE = new Block();
    public static final Block FIRE = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block SOUL_FIRE = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block COBWEB = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block SWEET_BERRY_BUSH = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block POWDER_SNOW = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block WATER = new Block(BlockBehaviour.Properties.of().noCollission().liquid());
    public static final Block VAULT = new VaultBlock();

    private Blocks() {}
}
