// Stand-in for NeoForge's SimpleTier: a tier from plain values.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public record SimpleTier(TagKey<Block> getIncorrectBlocksForDrops, int getUses, float getSpeed, float getAttackDamageBonus,
        int getEnchantmentValue, Supplier<Ingredient> repairIngredient) implements Tier {
    /**
     * The stub calls the supplier each time, while NeoForge memoizes it.
     */
    @Override public Ingredient getRepairIngredient() { return repairIngredient.get(); }
}
