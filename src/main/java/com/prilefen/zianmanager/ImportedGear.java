/*
 * Builds the ids and item suppliers for thirty hats and twenty diamond-based tools, and hands them
 * to ManagerEquipment.add when register runs. The static block fills one ordered map from tool id
 * to the vanilla diamond item it copies, and TOOLS lists the same ids in the same order. register
 * gives every hat one shared attribute set, and tool picks the item class from the vanilla
 * counterpart's class, giving each tool the REIMAGINED tier. The suppliers passed to add do not
 * run here; they build the items only when the item register fires.
 */
package com.prilefen.zianmanager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.common.SimpleTier;

/**
 * Imported hats (helmets with netherite durability) and reimagined diamond tools (75 more uses).
 * The source names none of them: these ids are plain names chosen here.
 */
public final class ImportedGear {
    private ImportedGear() {}

    /**
     * Each name gets the hat_ prefix, so "wizard" becomes the id "hat_wizard".
     */
    public static final List<String> HATS = Stream.of("wizard", "witch", "pirate", "cowboy", "top", "crown", "viking", "samurai",
            "knight", "chef", "jester", "beret", "fedora", "bowler", "sombrero", "straw", "beanie", "cap", "halo", "horns",
            "bunny_ears", "cat_ears", "fox_ears", "antlers", "flower_crown", "pumpkin", "santa", "party", "graduation", "astronaut")
            .map(name -> "hat_" + name).toList();
    /** Tool id → its vanilla counterpart, whose attack, speed and mining it keeps. */
    public static final Map<String, Item> VANILLA;
    public static final List<String> TOOLS;

    static {
        // The linked map keeps insertion order: for each set it holds sword, pickaxe, axe, shovel,
        // hoe, so TOOLS starts with reimagined_amethyst_sword, reimagined_amethyst_pickaxe.
        Map<String, Item> tools = new LinkedHashMap<>();
        for (String set : List.of("amethyst", "ember", "frost", "verdant")) {
            tools.put("reimagined_" + set + "_sword", Items.DIAMOND_SWORD);
            tools.put("reimagined_" + set + "_pickaxe", Items.DIAMOND_PICKAXE);
            tools.put("reimagined_" + set + "_axe", Items.DIAMOND_AXE);
            tools.put("reimagined_" + set + "_shovel", Items.DIAMOND_SHOVEL);
            tools.put("reimagined_" + set + "_hoe", Items.DIAMOND_HOE);
        }
        // Both exposed views are read-only: VANILLA wraps the map unmodifiably, and List.copyOf
        // gives an unmodifiable list of the keys.
        VANILLA = Collections.unmodifiableMap(tools);
        TOOLS = List.copyOf(tools.keySet());
    }

    /** Diamond with 75 more uses. */
    private static final Tier REIMAGINED = new SimpleTier(Tiers.DIAMOND.getIncorrectBlocksForDrops(), Tiers.DIAMOND.getUses() + 75,
            Tiers.DIAMOND.getSpeed(), Tiers.DIAMOND.getAttackDamageBonus(), Tiers.DIAMOND.getEnchantmentValue(), Tiers.DIAMOND::getRepairIngredient);

    /** Adds the hats and tools to the mod's items; ManagerEquipment calls it once. */
    static void register() {
        // One modifier id serves all three attributes; they do not clash because each attribute
        // keeps its own modifiers.
        ResourceLocation slot = ResourceLocation.withDefaultNamespace("armor.helmet");
        // This one built component goes to every hat, so all hats give 4 armor, 3 toughness and
        // 0.1 knockback resistance while worn on the head.
        ItemAttributeModifiers hat = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(slot, 4.0D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(slot, 3.0D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD)
                .add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(slot, 0.1D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD)
                .build();
        // Durability is read from a fresh netherite helmet stack when the supplier runs, so hats
        // take whatever maximum damage the netherite helmet has.
        for (String id : HATS) ManagerEquipment.add(id, () -> new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET,
                new Item.Properties().durability(new ItemStack(Items.NETHERITE_HELMET).getMaxDamage()).attributes(hat)));
        // Tools register in map order; each supplier calls tool with the diamond item its id maps
        // to.
        VANILLA.forEach((id, like) -> ManagerEquipment.add(id, () -> tool(like)));
    }

    private static Item tool(Item like) {
        // The attribute modifiers are copied from a fresh stack of the vanilla item, which is how
        // the tool keeps that item's attack damage and speed.
        Item.Properties properties = new Item.Properties().attributes(new ItemStack(like).get(DataComponents.ATTRIBUTE_MODIFIERS));
        // The class is chosen by testing the counterpart in turn; anything that is not a sword,
        // pickaxe, axe or shovel becomes a hoe, which covers the diamond hoe entries.
        return like instanceof SwordItem ? new SwordItem(REIMAGINED, properties) : like instanceof PickaxeItem ? new PickaxeItem(REIMAGINED, properties)
                : like instanceof AxeItem ? new AxeItem(REIMAGINED, properties) : like instanceof ShovelItem ? new ShovelItem(REIMAGINED, properties)
                : new HoeItem(REIMAGINED, properties);
    }
}
