// Stand-in for Minecraft 1.21.1's AbstractArrow: the stack it gives back when picked up.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /**
     * Kept as given; vanilla replaces an empty stack with the default item.
     */
    protected void setPickupItemStack(ItemStack stack) { pickupItemStack = stack; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
}
