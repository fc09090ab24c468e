// Stand-in for Minecraft 1.21.1's BlockTags: the mining tags, holding the stand-in's blocks.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe", Blocks.STONE, Blocks.OBSIDIAN);
    public static final TagKey<Block> MINEABLE_WITH_AXE = tag("mineable/axe", Blocks.OAK_LOG);
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = tag("mineable/shovel", Blocks.DIRT);
    /**
     * Empty here; vanilla's hoe tag lists many blocks, such as leaves and hay.
     */
    public static final TagKey<Block> MINEABLE_WITH_HOE = tag("mineable/hoe");
    public static final TagKey<Block> INCORRECT_FOR_DIAMOND_TOOL = tag("incorrect_for_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = tag("incorrect_for_netherite_tool");

    private static TagKey<Block> tag(String name, Block... blocks) { return new TagKey<>(ResourceLocation.withDefaultNamespace(name), Set.of(blocks)); }

    private BlockTags() {}
}
