// Stand-in for Minecraft 1.21.1's BuiltInRegistries: vanilla entries named after the stand-in's constants.
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Map<ResourceKey<? extends Registry<?>>, MappedRegistry<?>> REGISTRY = new LinkedHashMap<>();
    public static final MappedRegistry<Block> BLOCK = vanilla(Registries.BLOCK, "air", Blocks.class, Block.class);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = vanilla(Registries.BLOCK_ENTITY_TYPE, null, BlockEntityType.class, BlockEntityType.class);
    public static final MappedRegistry<Item> ITEM = vanilla(Registries.ITEM, "air", Items.class, Item.class);
    /**
     * There is no default here, so unknown ids give null, while the real entity type registry
     * falls back to pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = vanilla(Registries.ENTITY_TYPE, null, EntityType.class, EntityType.class);
    public static final MappedRegistry<MenuType<?>> MENU = vanilla(Registries.MENU, null, MenuType.class, MenuType.class);

    @SuppressWarnings("unchecked")
    private static <T> MappedRegistry<T> vanilla(ResourceKey<? extends Registry<T>> key, String defaultId, Class<?> holder, Class<?> type) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        try {
            for (Field field : holder.getFields())
                if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType()))
                    registry.register(ResourceLocation.withDefaultNamespace(field.getName().toLowerCase(Locale.ROOT)), (T) field.get(null));
        } catch (IllegalAccessException impossible) {
            throw new IllegalStateException(impossible);
        }
        REGISTRY.put(key, registry);
        return registry;
    }

    private BuiltInRegistries() {}
}
