// Stand-in for Minecraft 1.21.1's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);

    protected LivingEntity(Level level) { super(level); }
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }

    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }

    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health = 20.0F, absorption;
    private InteractionHand usedHand;

    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public float getHealth() { return health; }
    /**
     * Not clamped here; vanilla keeps health between 0 and max health. Since isAlive is not
     * overridden, an entity with no health still counts as alive, unlike vanilla.
     */
    public void setHealth(float health) { this.health = health; }
    /** Armour and absorption are not modelled: the amount comes off the health. */
    @Override public boolean hurt(DamageSource source, float amount) { health -= amount; return true; }
    /** A new instance replaces the old; absorption starts at 4 points per level, as vanilla's does. */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        if (effect.getEffect() == MobEffects.ABSORPTION) absorption = Math.max(absorption, 4 * (effect.getAmplifier() + 1));
        return true;
    }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    /**
     * Returns true even when there were no effects, whereas vanilla reports whether any effect was
     * removed.
     */
    public boolean removeAllEffects() { effects.clear(); absorption = 0; return true; }
    public float getAbsorptionAmount() { return absorption; }
    public void startUsingItem(InteractionHand hand) { usedHand = hand; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public void stopUsingItem() { usedHand = null; }
    private final Map<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();
    /**
     * These slots are kept apart from the hand map, so setting MAINHAND does not change
     * getItemInHand, unlike vanilla.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { armor.put(slot, stack); }
    /**
     * An attribute the entity lacks is created here with base 0, where vanilla returns null.
     */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new net.minecraft.world.entity.ai.attributes.AttributeInstance());
    }
    /** Armour wears one point per four damage, at least one, as vanilla's does. */
    protected void doHurtEquipment(DamageSource source, float damage, EquipmentSlot... slots) {
        for (EquipmentSlot slot : slots) {
            ItemStack stack = armor.getOrDefault(slot, ItemStack.EMPTY);
            if (!stack.isEmpty()) stack.hurtAndBreak((int) Math.max(1, damage / 4), this, slot);
        }
    }
}
