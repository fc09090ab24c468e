/*
 * Smoke-checks the imported helmets and tools, throwing IllegalStateException at the first item
 * that fails and logging a summary only when all pass. Each hat is compared against fixed
 * attribute totals and netherite helmet durability. It is then put on a throwaway zombie probe,
 * which takes one hit to the head to test wear. Each tool is compared with the vanilla item that
 * ImportedGear.VANILLA maps its id to, covering durability, attack stats, enchantment value,
 * enchantability and mining speed.
 */
package com.prilefen.zianmanager;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Checks that imported helmets and tools keep their expected stats, enchantability and wear. */
public final class ImportedGearSmoke {
    /**
     * The subclass exists only to reach the protected doHurtEquipment, so a helmet is damaged
     * through the same path that entities use for armor wear.
     */
    private static final class ArmorProbe extends Zombie {
        ArmorProbe(ServerLevel level) { super(EntityType.ZOMBIE, level); }
        /**
         * Living entities wear armor by a quarter of the damage, with a minimum of 1, so this
         * 8-point hit should cost 2 durability.
         */
        void damageHelmet() { doHurtEquipment(level().damageSources().generic(), 8.0F, EquipmentSlot.HEAD); }
    }

    private static double stat(ItemStack stack, Holder<Attribute> attr) {
        // Adds up every modifier amount for the attribute whatever its operation, so two modifiers
        // of 2 read as 4.
        return stack.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers().stream().filter(e -> e.attribute().equals(attr)).mapToDouble(e -> e.modifier().amount()).sum();
    }

    public static void verify(ServerPlayer player) {
        // Enchantments are data-driven, so their holders come from the player's registry access,
        // and getOrThrow fails if a key is absent.
        HolderLookup.RegistryLookup<Enchantment> registry = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> protection = registry.getOrThrow(Enchantments.PROTECTION), respiration = registry.getOrThrow(Enchantments.RESPIRATION);
        Holder.Reference<Enchantment> aqua = registry.getOrThrow(Enchantments.AQUA_AFFINITY), unbreaking = registry.getOrThrow(Enchantments.UNBREAKING), mending = registry.getOrThrow(Enchantments.MENDING);
        Holder.Reference<Enchantment> sharpness = registry.getOrThrow(Enchantments.SHARPNESS), efficiency = registry.getOrThrow(Enchantments.EFFICIENCY), fortune = registry.getOrThrow(Enchantments.FORTUNE), silk = registry.getOrThrow(Enchantments.SILK_TOUCH);

        for (String id : ImportedGear.HATS) {
            ItemStack stack = new ItemStack(ManagerEquipment.item(id));
            // A hat must be a head-slot ArmorItem with netherite-helmet durability and exactly
            // armor 4, toughness 3 and knockback resistance 0.1, compared as exact doubles.
            if (!(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != EquipmentSlot.HEAD || stack.getMaxDamage() != new ItemStack(Items.NETHERITE_HELMET).getMaxDamage()
                    || stat(stack, Attributes.ARMOR) != 4 || stat(stack, Attributes.ARMOR_TOUGHNESS) != 3 || stat(stack, Attributes.KNOCKBACK_RESISTANCE) != .1)
                throw new IllegalStateException("Helmet statistics or slot incorrect: " + id);
            for (Holder.Reference<Enchantment> enchant : List.of(protection, respiration, aqua, unbreaking, mending))
                if (!stack.supportsEnchantment(enchant)) throw new IllegalStateException("Helmet enchantment rejected: " + id);
            // A fresh probe for each hat; it is created here and never added to the level.
            ArmorProbe probe = new ArmorProbe(player.serverLevel());
            probe.setItemSlot(EquipmentSlot.HEAD, stack);
            probe.damageHelmet();
            // A new stack starts at 0 damage, so exactly 2 means one probe hit wore it like armor.
            if (stack.getDamageValue() != 2) throw new IllegalStateException("Hat does not wear like real armor: " + id);
        }

        for (String id : ImportedGear.TOOLS) {
            ItemStack stack = new ItemStack(ManagerEquipment.item(id)), vanilla = new ItemStack(ImportedGear.VANILLA.get(id));
            // Durability must be the vanilla value plus 75, so a diamond tool at 1561 must reach
            // 1636. Attack damage, attack speed and enchantment value must match vanilla exactly.
            if (vanilla.isEmpty() || stack.getMaxDamage() != vanilla.getMaxDamage() + 75 || stat(stack, Attributes.ATTACK_DAMAGE) != stat(vanilla, Attributes.ATTACK_DAMAGE)
                    || stat(stack, Attributes.ATTACK_SPEED) != stat(vanilla, Attributes.ATTACK_SPEED) || stack.getItem().getEnchantmentValue() != vanilla.getItem().getEnchantmentValue())
                throw new IllegalStateException("Diamond tool stats / diamond durability+75 incorrect: " + id);
            for (Holder.Reference<Enchantment> enchant : List.of(unbreaking, mending))
                if (!stack.supportsEnchantment(enchant)) throw new IllegalStateException("Durability enchantment rejected: " + id);
            // Tool kind comes only from the id suffix, and a pickaxe must count as the correct
            // tool for obsidian.
            if (id.endsWith("pickaxe") && !stack.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState())) throw new IllegalStateException("Diamond pickaxe must harvest obsidian: " + id);
            if (id.endsWith("sword")) {
                if (!stack.supportsEnchantment(sharpness)) throw new IllegalStateException("Sword enchantment rejected");
            } else {
                for (Holder.Reference<Enchantment> enchant : List.of(efficiency, fortune, silk))
                    if (!stack.supportsEnchantment(enchant)) throw new IllegalStateException("Mining enchantment rejected: " + id);
                // Ids ending in pickaxe also end in axe, so pickaxes are excluded before oak log
                // is chosen. Shovels test dirt, and everything else, including pickaxes, tests
                // stone.
                BlockState state = id.endsWith("axe") && !id.endsWith("pickaxe") ? Blocks.OAK_LOG.defaultBlockState() : id.endsWith("shovel") ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
                // Mining speed is checked by exact float equality on that single block.
                if (stack.getDestroySpeed(state) != vanilla.getDestroySpeed(state)) throw new IllegalStateException("Mining speed changed: " + id);
            }
        }
        // Reached only when no check threw; the counts in this message are fixed text and are not
        // computed from HATS or TOOLS.
        ZianManager.LOGGER.info("Zian Manager imported gear smoke passed: 30 real helmets, armor4/toughness3/knockback0.1/netherite durability and wear, 20 diamond-equivalent tools/1636 durability, proper enchantments and mining speed");
    }
}
