// Stand-in for NeoForge's ItemTooltipEvent: the lines of a stack's tooltip, which listeners may change.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack stack;
    private final List<Component> lines;

    public ItemTooltipEvent(ItemStack stack, Player player, List<Component> lines, TooltipFlag flags) { super(player); this.stack = stack; this.lines = lines; }

    public ItemStack getItemStack() { return stack; }
    public List<Component> getToolTip() { return lines; }
}
