// Stand-in for Minecraft 1.21.1's LootTable: a fixed list of stacks instead of rolled pools.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> items;

    public LootTable(List<ItemStack> items) { this.items = List.copyOf(items); }

    public List<ItemStack> getRandomItems() { return items.stream().map(ItemStack::copy).toList(); }
    public List<ItemStack> getRandomItems(LootParams params) { return getRandomItems(); }
}
