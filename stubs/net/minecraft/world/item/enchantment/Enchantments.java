// Stand-in for Minecraft 1.21.1's Enchantments: keys of the vanilla enchantments the project names.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * ALL lists only these eleven keys. Vanilla's Enchantments has many more keys and no such list.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune"), SILK_TOUCH = key("silk_touch"), LOYALTY = key("loyalty"),
            PROTECTION = key("protection"), RESPIRATION = key("respiration"), AQUA_AFFINITY = key("aqua_affinity");
    public static final List<ResourceKey<Enchantment>> ALL = List.of(UNBREAKING, SHARPNESS, EFFICIENCY, MENDING, RIPTIDE, FORTUNE,
            SILK_TOUCH, LOYALTY, PROTECTION, RESPIRATION, AQUA_AFFINITY);

    private static ResourceKey<Enchantment> key(String name) { return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name)); }

    private Enchantments() {}
}
