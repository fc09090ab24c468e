/*
 * Checks whether an inventory can pay for a trade and hold its results, working on copies of the
 * stacks. Payment is solved as maximum flow. A source feeds the payment nodes, each payment links
 * to every slot holding a matching item, and each slot links to a sink capped at its count.
 * Breadth-first augmenting paths push flow until every required item is drawn. The remaining
 * slot-to-sink capacity becomes each slot's new count. Results are then merged into matching
 * stacks first and into empty slots after. The plan holds an empty list unless the failure is
 * NONE.
 */
package com.prilefen.zianmanager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.world.item.ItemStack;

/** Simulates paying for and collecting a trade on a copy of an inventory. */
public final class InventoryTradePlan {
    public enum Failure { NONE, PAYMENT, SPACE }
    public record Plan(Failure failure, List<ItemStack> inventory) {}

    public static Plan plan(List<ItemStack> inventory, List<ItemStack> payments, List<ItemStack> results, int slotLimit) {
        // Violating these limits throws instead of returning a failed Plan.
        if (payments.isEmpty() || payments.size() > 4 || results.isEmpty() || results.size() > 4 || slotLimit < 1) throw new IllegalArgumentException("Oferta inválida");
        ArrayList<ItemStack> next = inventory.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        // Node 0 is the source, nodes 1..costs are payments, then one node per slot, then the
        // sink; with 2 payments and 36 slots, the slots are nodes 3..38 and the sink is 39.
        int costs = payments.size(), firstSlot = 1 + costs, sink = firstSlot + next.size(), nodes = sink + 1, required = 0;
        // Forward entries hold remaining capacity; reverse entries hold flow that a later path may
        // undo.
        int[][] residual = new int[nodes][nodes];
        for (int i = 0; i < costs; i++) {
            ItemStack cost = payments.get(i);
            if (cost.isEmpty() || cost.getCount() < 1 || cost.getCount() > cost.getMaxStackSize()) throw new IllegalArgumentException("Pago vacío");
            residual[0][1 + i] = cost.getCount();
            required += cost.getCount();
            // A slot matches when it has every component of the cost with equal values; extra
            // components on the slot are allowed.
            DataComponentPredicate predicate = DataComponentPredicate.allOf(cost.getComponents());
            for (int j = 0; j < next.size(); j++) {
                ItemStack stack = next.get(j);
                // A payment may draw from any slot holding the same item with the required components.
                if (!stack.isEmpty() && stack.is(cost.getItem()) && predicate.test(stack))
                    residual[1 + i][firstSlot + j] = cost.getCount();
            }
        }
        // Caps a slot's total contribution at its count, even when several payments draw on it.
        for (int i = 0; i < next.size(); i++) residual[firstSlot + i][sink] = next.get(i).getCount();
        // Each pass finds a shortest path by BFS and pushes its bottleneck, stopping once required
        // items have flowed.
        for (int delivered = 0; delivered < required; ) {
            int[] parent = new int[nodes];
            Arrays.fill(parent, -1);
            // Making the source its own parent stops BFS from revisiting it and ends the path
            // walks at node 0.
            parent[0] = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(0);
            while (!queue.isEmpty() && parent[sink] < 0) {
                int from = queue.remove();
                for (int to = 1; to < nodes; to++) if (parent[to] < 0 && residual[from][to] > 0) { parent[to] = from; queue.add(to); }
            }
            // Without an augmenting path while items are still owed, some payment cannot be
            // covered and the whole trade fails.
            if (parent[sink] < 0) return new Plan(Failure.PAYMENT, List.of());
            int amount = required - delivered;
            // Takes the bottleneck capped by what is still owed: owing 10 along capacities 10, 6
            // and 64 pushes 6.
            for (int at = sink; at != 0; at = parent[at]) amount = Math.min(amount, residual[parent[at]][at]);
            for (int at = sink; at != 0; at = parent[at]) {
                residual[parent[at]][at] -= amount;
                // Reverse capacity lets a later path move part of an earlier payment to a
                // different slot.
                residual[at][parent[at]] += amount;
            }
            delivered += amount;
        }
        // Each slot keeps the capacity left on its sink edge, so a 20-stack that gave 6 shrinks to
        // 14.
        for (int i = 0; i < next.size(); i++) next.get(i).shrink(next.get(i).getCount() - residual[firstSlot + i][sink]);
        for (ItemStack output : results) {
            if (output.isEmpty() || output.getCount() < 1 || output.getCount() > output.getMaxStackSize()) throw new IllegalArgumentException("Resultado vacío");
            int remaining = output.getCount();
            // Results never stack beyond the slot limit or the item's own maximum.
            int limit = Math.min(slotLimit, output.getMaxStackSize());
            for (ItemStack stack : next) {
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, output)) continue;
                // Math.max covers stacks already above the limit; with limit 16 and a stack of 12,
                // a result of 10 adds 4 here and leaves 6.
                int put = Math.min(remaining, Math.max(0, limit - stack.getCount()));
                stack.grow(put);
                remaining -= put;
                if (remaining == 0) break;
            }
            // Leftovers fill empty slots in order, up to limit each, and slots emptied by payment
            // qualify because shrinking ran first.
            for (int i = 0; i < next.size() && remaining > 0; i++) if (next.get(i).isEmpty()) {
                int put = Math.min(remaining, limit);
                next.set(i, output.copyWithCount(put));
                remaining -= put;
            }
            // One result that does not fit fails the whole plan, even if earlier results were
            // placed.
            if (remaining != 0) return new Plan(Failure.SPACE, List.of());
        }
        return new Plan(Failure.NONE, List.copyOf(next));
    }

    private InventoryTradePlan() {}
}
