/*
 * Restyles tooltips of items in the zianmanager namespace once register adds the listener. Without
 * a custom name, the title becomes bold and non-italic, and gold if it had no color. Items whose
 * path starts with hat_ or reimagined_ and that have no lore lines get a gray flavor line under
 * the title. That line comes from a per-item translation key, with a Spanish fallback chosen by
 * item kind.
 */
package com.prilefen.zianmanager;


import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Small quality-of-life layer: bold titles plus Spanish flavor text when an item defines no lore. */
public final class ItemPresentation {
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ItemPresentation::tooltip);
    }

    private static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The empty check guards the index 0 and index 1 accesses below.
        if (!id.getNamespace().equals("zianmanager") || event.getToolTip().isEmpty()) return;

        // Only the display title is styled; the item itself is unchanged.
        if (!stack.has(DataComponents.CUSTOM_NAME))
            event.getToolTip().set(0, event.getToolTip().getFirst().copy().withStyle(style -> style.withBold(true).withItalic(false).withColor(event.getToolTip().getFirst().getStyle().getColor() == null ? TextColor.fromLegacyFormat(ChatFormatting.GOLD) : event.getToolTip().getFirst().getStyle().getColor())));

        ItemLore lore = stack.get(DataComponents.LORE);
        // Any existing lore line suppresses the flavor text.
        if (lore != null && !lore.lines().isEmpty()) return;
        if (!(id.getPath().startsWith("hat_") || id.getPath().startsWith("reimagined_"))) return;
        // Checked in order: armor, then tiered items, then spawn eggs, otherwise a generic line.
        String fallback = stack.getItem() instanceof ArmorItem ? "Una promesa de protección acompaña cada paso."
                : stack.getItem() instanceof TieredItem ? "Forjado para escribir tu próxima aventura."
                : stack.getItem() instanceof SpawnEggItem ? "Una criatura aguarda al otro lado del sello." : "Un vestigio de historias aún por descubrir.";
        // The key is flavor.zianmanager.<path>.short, with the fallback shown when no translation
        // exists; index 1 puts it directly under the title.
        event.getToolTip().add(1, Component.translatableWithFallback("flavor.zianmanager." + id.getPath() + ".short", fallback).withStyle(ChatFormatting.GRAY));
    }

    private ItemPresentation() {}
}
