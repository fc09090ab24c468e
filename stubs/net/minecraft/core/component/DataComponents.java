// Stand-in for Minecraft 1.21.1's DataComponents: item data types; persistent ones carry their SNBT form.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();
    /**
     * Names and lore are saved as plain text, dropping the styles that the real codecs keep.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("minecraft:custom_name",
            name -> StringTag.valueOf(name.getString()), tag -> Component.literal(tag.getAsString()));
    public static final DataComponentType<ItemLore> LORE = register("minecraft:lore", lore -> {
        ListTag lines = new ListTag();
        lore.lines().forEach(line -> lines.add(StringTag.valueOf(line.getString())));
        return lines;
    }, tag -> new ItemLore(((ListTag) tag).stream().map(line -> (Component) Component.literal(line.getAsString())).toList()));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("minecraft:enchantments",
            ItemEnchantments::save, ItemEnchantments::load);
    public static final DataComponentType<Integer> DAMAGE = register("minecraft:damage", IntTag::valueOf, tag -> ((IntTag) tag).value());
    /** Item defaults: a stack keeps them only when they change, which the project never does. */
    public static final DataComponentType<Integer> MAX_DAMAGE = register("minecraft:max_damage", null, null);
    /**
     * Transient here for lack of an encoder, unlike the real type, which is saved when it differs
     * from the item default.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("minecraft:attribute_modifiers", null, null);

    public static <T> DataComponentType<T> register(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>(name, encoder, decoder);
        BY_NAME.put(name, type);
        return type;
    }

    private DataComponents() {}
}
