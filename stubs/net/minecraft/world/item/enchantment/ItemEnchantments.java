// Stand-in for Minecraft 1.21.1's ItemEnchantments: enchantment levels of a stack.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Has no tooltip flag, unlike vanilla's record.
 */
public record ItemEnchantments(Map<Holder.Reference<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public ItemEnchantments { levels = Map.copyOf(levels); }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }
    public boolean isEmpty() { return levels.isEmpty(); }

    /**
     * Stores any level, including zero and values above 255. Vanilla's Mutable.set removes levels
     * of zero or less and caps the rest at 255.
     */
    public ItemEnchantments with(Holder.Reference<Enchantment> enchantment, int level) {
        Map<Holder.Reference<Enchantment>, Integer> next = new LinkedHashMap<>(levels);
        next.put(enchantment, level);
        return new ItemEnchantments(next);
    }

    public static Tag save(ItemEnchantments enchantments) {
        CompoundTag levels = new CompoundTag();
        enchantments.levels.forEach((holder, level) -> levels.putInt(holder.key().location().toString(), level));
        CompoundTag tag = new CompoundTag();
        tag.put("levels", levels);
        return tag;
    }

    public static ItemEnchantments load(Tag tag) {
        CompoundTag levels = ((CompoundTag) tag).getCompound("levels");
        ItemEnchantments result = EMPTY;
        for (String id : levels.getAllKeys())
            result = result.with(new RegistryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolderOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id))), levels.getInt(id));
        return result;
    }
}
