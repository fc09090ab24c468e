// Stand-in for Minecraft 1.21.1's ArmorItem: its slot and material.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    public enum Type { HELMET }

    private final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) { super(properties); this.material = material; }

    /**
     * Always HEAD; vanilla takes the slot from the armor type.
     */
    public EquipmentSlot getEquipmentSlot() { return EquipmentSlot.HEAD; }
    @Override public int getEnchantmentValue() { return material.value().enchantmentValue(); }
}
