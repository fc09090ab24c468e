/*
 * Server-side trade window showing one offer at a time: preview slots 0–3 hold up to four payment
 * stacks and 4–7 up to four result stacks, then 27 main-inventory slots (8–34) and 9 hotbar slots
 * (35–43). Clients rebuild it from offer labels alone, with no offers or NPC, and receive
 * selection and status through the two data slots. Menu buttons below the offer count select an
 * offer; button 64 plans the trade on an inventory snapshot, revalidates, and writes the plan
 * back.
 */
package com.prilefen.zianmanager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Trading window with eight preview slots for the selected offer and the player's inventory. */
public final class NpcTradeMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "zianmanager");
    public static final DeferredHolder<MenuType<?>, MenuType<NpcTradeMenu>> TYPE =
        MENUS.register("npc_trade", () -> IMenuTypeExtension.create(NpcTradeMenu::new));
    /** Owner field present only on hybrid servers; null otherwise. */
    private static final Field HYBRID_OWNER = hybridOwnerField();

    /**
     * getField finds only public fields, inherited ones included; without containerOwner the field
     * stays null and binding is skipped.
     */
    private static Field hybridOwnerField() {
        try {
            return AbstractContainerMenu.class.getField("containerOwner");
        } catch (NoSuchFieldException pureNeoForge) {
            return null;
        }
    }

    private void bindHybridOwner(Player player) {
        if (player == null || HYBRID_OWNER == null) return;
        try {
            HYBRID_OWNER.set(this, player);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("No se pudo preparar la ventana de comercio", failure);
        }
    }

    public static void register(IEventBus bus) { MENUS.register(bus); }

    private final ManagerNpcs.DialogueNpc npc;
    private final long revision;
    private final Player owner;
    private final List<NpcTrading.Stacks> rows;
    private final List<String> labels;
    /**
     * The raised stack limit lets preview stacks of up to 99 items show their full count.
     */
    private final SimpleContainer previews = new SimpleContainer(8) {
        @Override public int getMaxStackSize() { return 99; }
    };
    /**
     * status holds the last outcome: 0 after selecting, 1 success, 2 payment failure, 3 other
     * planning failure, 4 invalid menu, 5 inventory changed during the trade.
     */
    private final DataSlot selection = DataSlot.standalone();
    private final DataSlot status = DataSlot.standalone();

    /**
     * Client constructor: rows is empty and npc null, so no offer is pre-selected; previews and
     * data slots arrive through server sync.
     */
    public NpcTradeMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, null, 0, List.of(), readLabels(buffer));
    }

    public NpcTradeMenu(int id, Inventory inventory, ManagerNpcs.DialogueNpc npc,
                        long revision, List<NpcTrading.Stacks> rows, List<String> labels) {
        super(TYPE.get(), id);
        this.owner = inventory.player;
        bindHybridOwner(owner);
        this.npc = npc;
        this.revision = revision;
        this.rows = List.copyOf(rows);
        this.labels = List.copyOf(labels);
        if (labels.size() > 64) throw new IllegalArgumentException("Demasiadas ofertas");

        for (int i = 0; i < 8; i++) {
            // Preview i sits in column i%4, 40 pixels apart, on the row at 43 or 79; for example
            // i=5 lands at x=204, y=79. Placing and taking are refused.
            addSlot(new Slot(previews, i, 164 + (i % 4) * 40, i < 4 ? 43 : 79) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }
        // Inventory indices 9–35 become menu slots 8–34, then hotbar indices 0–8 become slots
        // 35–43.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 150 + column * 18, 143 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 150 + column * 18, 201));
        addDataSlot(selection);
        addDataSlot(status);
        if (!rows.isEmpty()) select(0);
    }

    private static List<String> readLabels(RegistryFriendlyByteBuf buffer) {
        if (buffer == null) return List.of();
        int count = buffer.readVarInt();
        // A count outside 1–64 fails construction; each label is read with a 96-character cap.
        if (count < 1 || count > 64) throw new IllegalArgumentException("Catálogo inválido");
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) labels.add(buffer.readUtf(96));
        return List.copyOf(labels);
    }

    public UUID npcId() { return npc == null ? null : npc.getUUID(); }
    public List<String> labels() { return labels; }
    public int selected() { return selection.get(); }
    public int status() { return status.get(); }

    /**
     * Stacks are copied so previews never share instances with rows; a side with fewer than four
     * stacks leaves empty slots, and entries past the fourth are not shown.
     */
    private void select(int index) {
        selection.set(index);
        status.set(0);
        NpcTrading.Stacks row = rows.get(index);
        for (int i = 0; i < 8; i++) {
            List<ItemStack> side = i < 4 ? row.payments() : row.results();
            int at = i % 4;
            previews.setItem(i, at < side.size() ? side.get(at).copy() : ItemStack.EMPTY);
        }
    }

    /**
     * The server requires the opening player, alive and not spectating, the NPC alive in the same
     * level within 6 blocks (36 is that distance squared), trading allowed, the NPC's trade
     * revision unchanged since opening, and the NPC still in the stored data.
     */
    @Override public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        return player == owner && !player.isSpectator() && player.isAlive() && npc != null
            && npc.isAlive() && npc.level() == player.level() && npc.distanceToSqr(player) <= 36D
            && player instanceof ServerPlayer server && NpcTrading.allowed(server)
            && NpcTrading.get().revision(npc.getUUID()) == revision
            && ManagerRuntime.get().store().data().npcs().containsKey(npc.getUUID());
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (!(player instanceof ServerPlayer server) || !stillValid(player)) {
            status.set(4);
            return false;
        }
        if (button >= 0 && button < rows.size()) {
            select(button);
            broadcastChanges();
            return true;
        }
        // Any button that is neither an offer index nor 64 is ignored.
        if (button != 64 || selection.get() < 0 || selection.get() >= rows.size()) return false;

        NpcTrading.Stacks row = rows.get(selection.get());
        // Planning works on copies, so the real inventory is untouched until every later check
        // passes.
        ArrayList<ItemStack> before = new ArrayList<>();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) before.add(player.getInventory().getItem(i).copy());
        InventoryTradePlan.Plan plan = InventoryTradePlan.plan(
            before, row.payments(), row.results(), player.getInventory().getMaxStackSize());
        if (plan.failure() != InventoryTradePlan.Failure.NONE) {
            status.set(plan.failure() == InventoryTradePlan.Failure.PAYMENT ? 2 : 3);
            broadcastChanges();
            return false;
        }
        // Validity is checked again after planning, and the snapshot comparison ensures the plan
        // is written only over the exact contents it was computed from.
        if (!stillValid(player)) {
            status.set(4);
            return false;
        }
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            if (!ItemStack.matches(before.get(i), player.getInventory().getItem(i))) {
                status.set(5);
                return false;
            }
        }
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++)
            player.getInventory().setItem(i, plan.inventory().get(i).copy());
        player.getInventory().setChanged();
        status.set(1);
        broadcastChanges();
        return true;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // Preview slots ignore every click; other slots, negative indexes included, use the
        // default handling only while the menu is valid.
        if (slot >= 0 && slot < 8) return;
        if (stillValid(player)) super.clicked(slot, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 8 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Shift-click sends main-inventory stacks (8–34) to the hotbar range 35–43 and hotbar
        // stacks to 8–34, the end bound being exclusive; preview slots are never moved.
        if (!moveItemStackTo(stack, index < 35 ? 35 : 8, index < 35 ? 44 : 35, false))
            return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
