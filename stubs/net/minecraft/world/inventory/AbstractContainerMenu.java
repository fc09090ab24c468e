// Stand-in for Minecraft 1.21.1's AbstractContainerMenu: slots, data slots, the carried stack and plain clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final List<DataSlot> dataSlots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    /**
     * Empty; vanilla syncs slots and data slots to listeners.
     */
    public void broadcastChanges() {}
    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);
    public boolean clickMenuButton(Player player, int id) { return false; }

    public void clicked(int index, int button, ClickType type, Player player) {
        if (index < 0 || index >= slots.size()) return;
        Slot slot = slots.get(index);
        // Skips vanilla's mayPickup check and its repeat calls while the slot holds the same item.
        if (type == ClickType.QUICK_MOVE) { quickMoveStack(player, index); return; }
        // Other click types are ignored; vanilla handles them all.
        if (type != ClickType.PICKUP || !slot.mayPickup(player) || !carried.isEmpty() && !slot.mayPlace(carried)) return;
        ItemStack taken = slot.getItem();
        slot.set(carried);
        carried = taken;
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack held = slot.getItem();
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                    int moved = Math.min(stack.getCount(), slot.getMaxStackSize(held) - held.getCount());
                    if (moved > 0) { held.grow(moved); stack.shrink(moved); slot.setChanged(); }
                } else if (pass == 1 && held.isEmpty() && slot.mayPlace(stack)) {
                    // Goes on to further empty slots; vanilla stops after filling one.
                    slot.setByPlayer(stack.split(slot.getMaxStackSize(stack)));
                }
                if (stack.isEmpty()) break;
            }
        return stack.getCount() != before;
    }
}
