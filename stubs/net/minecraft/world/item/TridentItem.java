// Stand-in for Minecraft 1.21.1's TridentItem: use starts charging; vanilla's own throw is not modelled.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }

    public static ItemAttributeModifiers createAttributes() { return attack(8.0D, -2.9F); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }
    /**
     * Always starts charging. Vanilla fails instead for a trident about to break, and for riptide
     * outside water and rain.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}
