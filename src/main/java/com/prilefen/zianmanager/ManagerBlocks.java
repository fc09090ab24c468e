/*
 * Registers eight crate blocks, their block items and one block entity type shared by all of them.
 * The static block registers a DungeonChest supplier for each rarity and kind, records its holder
 * in CRATES and hands a FlavorCrate item to ManagerEquipment; CHEST_ENTITY then lists every block
 * in CRATES as valid for ChestEntity. Using a crate passes the player and position to the
 * runtime's openChest, and a block event with id 1 reaches the ChestEntity through triggerEvent,
 * which stamps the game time for the lid animation. register must be given the mod bus for either
 * register to fire.
 */
package com.prilefen.zianmanager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The dungeon crates: locked ones (opened with the key of their rarity) and loot ones, with their block entity. */
public final class ManagerBlocks {
    private ManagerBlocks() {}

    /**
     * Entries of this register are only created when the mod bus fires block registration.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ZianManager.MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ZianManager.MODID);
    /** By id: locked_&lt;rarity&gt;_crate and loot_&lt;rarity&gt;_crate. */
    public static final Map<String, DeferredHolder<Block, DungeonChest>> CRATES = new LinkedHashMap<>();

    static {
        // Four rarities times two kinds give eight ids, in the order locked_common_crate,
        // loot_common_crate, locked_rare_crate and so on.
        for (String rarity : List.of("common", "rare", "epic", "legendary")) for (String kind : List.of("locked", "loot")) {
            String id = kind + "_" + rarity + "_crate";
            // Unbreakable in survival, like bedrock: players open crates, admins place and remove them.
            DeferredHolder<Block, DungeonChest> crate = BLOCKS.register(id,
                    () -> new DungeonChest(BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F).noOcclusion()));
            // CRATES keeps the holder rather than the block, since the block exists only once
            // registration has run.
            CRATES.put(id, crate);
            // The item goes through ManagerEquipment so it lands in that class's item register and
            // in ALL; crate.get() runs only when the item supplier is called.
            ManagerEquipment.add(id, () -> new FlavorCrate(crate.get(), new Item.Properties()));
        }
    }

    /**
     * Declared after the static block, so CRATES is already filled when this initializer runs; the
     * supplier calls get on every crate holder, which needs the blocks registered before block
     * entity types, and build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChestEntity>> CHEST_ENTITY = BLOCK_ENTITIES.register("dungeon_chest",
            () -> BlockEntityType.Builder.of(ChestEntity::new, CRATES.values().stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    /** A crate facing the player who placed it; using it opens the chest stored at its position. */
    public static final class DungeonChest extends Block implements EntityBlock {
        /**
         * Horizontal facing only, so a crate never points up or down.
         */
        public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

        public DungeonChest(BlockBehaviour.Properties properties) {
            super(properties);
            // North is the facing of the default state.
            registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
        }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

        @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The facing is the opposite of where the player looks, so the front faces them: a
            // player looking north places a crate facing south.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Only the server opens the chest; the client just gets the success result.
            if (player instanceof ServerPlayer server) ManagerRuntime.get().openChest(server, pos);
            // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
            // server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        /** The lid is drawn by the block entity's renderer. */
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

        /**
         * Every crate, locked or loot, gets its own ChestEntity.
         */
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestEntity(pos, state); }

        @Override protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
            // Block events on this block are forwarded to the block entity; with no entity at the
            // position the event reports false.
            BlockEntity entity = level.getBlockEntity(pos);
            return entity != null && entity.triggerEvent(id, param);
        }
    }

    /** Keeps when the lid last opened (the server's block event 1), for the renderer's animation. */
    public static final class ChestEntity extends BlockEntity {
        /**
         * Long.MIN_VALUE marks a crate whose lid has not opened since this entity was created or
         * loaded.
         */
        public long openedAt = Long.MIN_VALUE;

        public ChestEntity(BlockPos pos, BlockState state) { super(CHEST_ENTITY.get(), pos, state); }

        @Override public boolean triggerEvent(int id, int param) {
            // Any other event id goes to the default handling.
            if (id != 1) return super.triggerEvent(id, param);
            // Without a level the time falls back to 0.
            openedAt = level == null ? 0L : level.getGameTime();
            return true;
        }
    }

    /** A crate's item, which says what the crate asks for. */
    public static final class FlavorCrate extends BlockItem {
        public FlavorCrate(Block block, Item.Properties properties) { super(block, properties); }

        @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            // The block's registry path decides the text: paths starting with locked_ get the key
            // hint, the rest the loot line.
            boolean locked = BuiltInRegistries.BLOCK.getKey(getBlock()).getPath().startsWith("locked_");
            lines.add(Component.literal(locked ? "Cerrado: necesita una llave de su rareza." : "Botín de mazmorra.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
