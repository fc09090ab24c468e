// Stand-in for Minecraft 1.21.1's Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    default int getMaxStackSize() { return 99; }
    /**
     * Does nothing here, whereas in vanilla each container supplies its own setChanged, and
     * SimpleContainer's notifies its listeners.
     */
    default void setChanged() {}
    default boolean stillValid(Player player) { return true; }

    default ItemStack removeItem(int slot, int count) {
        ItemStack held = getItem(slot);
        return held.isEmpty() || count <= 0 ? ItemStack.EMPTY : held.split(count);
    }

    default void clearContent() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }
}
