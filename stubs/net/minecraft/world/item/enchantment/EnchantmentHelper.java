// Stand-in for Minecraft 1.21.1's EnchantmentHelper: a riptide trident spins its user instead of flying.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    public static float getTridentSpinAttackStrength(ItemStack stack, LivingEntity user) {
        return stack.getEnchantments().levels().entrySet().stream().filter(e -> e.getKey().is(Enchantments.RIPTIDE)).mapToInt(e -> e.getValue()).sum();
    }

    private EnchantmentHelper() {}
}
