// Stand-in for Minecraft 1.21.1's DataComponentPredicate: only the members this mod calls.
package net.minecraft.core.component;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public final class DataComponentPredicate {
    private final DataComponentMap expected;

    private DataComponentPredicate(DataComponentMap expected) { this.expected = expected.copy(); }

    public static DataComponentPredicate allOf(DataComponentMap expected) { return new DataComponentPredicate(expected); }

    /** Every expected component is on the stack with an equal value; other components are ignored. */
    public boolean test(ItemStack stack) {
        return expected.entries().entrySet().stream()
                .allMatch(entry -> Objects.equals(stack.getComponents().get(entry.getKey()), entry.getValue()));
    }
}
