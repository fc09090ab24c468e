// Stand-in for Minecraft 1.21.1's Inventory: 36 main slots (0-8 the hotbar), then 4 armor slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final Player player;
    public int selected;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));

    public Inventory(Player player) { this.player = player; }

    @Override public int getContainerSize() { return slots.size(); }
    @Override public ItemStack getItem(int slot) { return slots.get(slot); }
    @Override public void setItem(int slot, ItemStack stack) { slots.set(slot, stack); }
    public ItemStack getSelected() { return slots.get(selected); }
    /** Empties the slot holding this very stack. */
    public void removeItem(ItemStack stack) { if (slots.indexOf(stack) >= 0) slots.set(slots.indexOf(stack), ItemStack.EMPTY); }

    public int countItem(Item item) {
        return slots.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    public int findSlotMatchingItem(ItemStack wanted) {
        for (int i = 0; i < INVENTORY_SIZE; i++)
            if (!slots.get(i).isEmpty() && ItemStack.isSameItemSameComponents(wanted, slots.get(i))) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack held, ItemStack stack) {
        return !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && held.getCount() < Math.min(held.getMaxStackSize(), getMaxStackSize());
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) return selected;
        if (hasRemainingSpaceForItem(slots.get(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRemainingSpaceForItem(slots.get(i), stack)) return i;
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Damaged stacks get no special case here, unlike vanilla, which puts them only into an empty
     * slot. No pickup animation time is set either.
     */
    public boolean add(ItemStack stack) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot < 0) slot = getFreeSlot();
            if (slot < 0) return false;
            ItemStack held = slots.get(slot);
            if (held.isEmpty()) { slots.set(slot, stack.split(Math.min(stack.getMaxStackSize(), getMaxStackSize()))); continue; }
            int moved = Math.min(stack.getCount(), Math.min(held.getMaxStackSize(), getMaxStackSize()) - held.getCount());
            held.grow(moved);
            stack.shrink(moved);
        }
        return true;
    }
}
