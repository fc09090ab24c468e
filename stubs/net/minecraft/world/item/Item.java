// Stand-in for Minecraft 1.21.1's Item: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    protected static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    protected static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    private final DataComponentMap components;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; this.components = properties.components.copy(); }

    /** The components every stack of this item starts with. */
    public DataComponentMap components() { return components; }
    /**
     * Always passes; vanilla starts eating when the stack has food.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {}
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return false; }
    /**
     * Fixed here; vanilla reads speed and drop correctness from the stack's tool component.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public int getEnchantmentValue() { return 0; }

    /** Vanilla's main-hand attack damage and speed modifiers. */
    protected static ItemAttributeModifiers attack(double damage, double speed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND).build();
    }

    public interface TooltipContext { TooltipContext EMPTY = new TooltipContext() {}; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    /**
     * The registry id as literal text; vanilla gives a translatable name from the description id.
     */
    public Component getDescription() { return Component.literal(BuiltInRegistries.ITEM.getKey(this).toString()); }
    public Component getName(ItemStack stack) { return getDescription(); }

    public static class Properties {
        private int maxStackSize = 64;
        private final DataComponentMap components = new DataComponentMap();

        public <T> Properties component(DataComponentType<T> type, T value) { components.entries().put(type, value); return this; }
        public Properties durability(int uses) { maxStackSize = 1; component(DataComponents.DAMAGE, 0); return component(DataComponents.MAX_DAMAGE, uses); }
        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }

        public Properties stacksTo(int maxStackSize) { this.maxStackSize = maxStackSize; return this; }
    }
}
