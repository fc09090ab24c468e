// Stand-in for Minecraft 1.21.1's Level: blocks, block entities and entities kept in maps and lists.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.util.RandomSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    /**
     * Always true here. Vanilla reports whether the chunk holding the position is loaded.
     */
    public boolean isLoaded(net.minecraft.core.BlockPos pos) { return true; }
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private static final RegistryAccess REGISTRIES = new RegistryAccess();
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    protected final List<Entity> entities = new ArrayList<>();
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension) { this(dimension, false); }
    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.isClientSide = clientSide; }

    public RegistryAccess registryAccess() { return REGISTRIES; }
    public DamageSources damageSources() { return new DamageSources(); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * Uses the overworld's height range for every dimension and ignores X and Z. Vanilla uses the
     * level's own height and a horizontal limit.
     */
    public boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= -64 && pos.getY() < 320; }
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    public ResourceKey<Level> dimension() { return dimension; }
    public abstract long getGameTime();

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** A block entity stays while its block stays (only the state changes); another block replaces it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Ignores flags, sends no neighbour or client updates, and returns true even when nothing
        // changed. Vanilla returns false in that case.
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(pos);
        if (!blockEntities.containsKey(pos) && state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos, state);
            created.setLevel(this);
            blockEntities.put(pos, created);
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) { return entities.add(entity); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return entities.stream().filter(e -> !e.isRemoved()).filter(type::isInstance).map(type::cast).filter(e -> box.contains(e.position())).toList();
    }
}
