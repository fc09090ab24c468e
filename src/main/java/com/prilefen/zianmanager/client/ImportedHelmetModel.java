package com.prilefen.zianmanager.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Imported hats are worn as helmets: only the head and hat layer of the armor model are drawn. */
public final class ImportedHelmetModel {
    private ImportedHelmetModel() {}

    public static IClientItemExtensions extension() {
        return new IClientItemExtensions() {
            @Override public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                original.setAllVisible(false);
                original.head.visible = original.hat.visible = slot == EquipmentSlot.HEAD;
                return original;
            }
        };
    }
}
