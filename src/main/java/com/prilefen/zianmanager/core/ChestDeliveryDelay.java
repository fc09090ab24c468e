/*
 * Keeps at most one pending delay per claim, each ending TICKS after it was scheduled. Callers
 * schedule with the current tick, ask blocked about one player and claim, and drain elapsed
 * entries with ready. Because the map is keyed by claim, a repeated schedule for the same claim
 * keeps the first due time.
 */
package com.prilefen.zianmanager.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChestDeliveryDelay {
    public static final int TICKS = 30;

    public record Entry(UUID player, UUID claim, long due) {
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    /**
     * Returns false and leaves the due time unchanged when the same player already has an entry
     * for the claim; a different player throws. Example: scheduling at tick 100 gives due 130.
     */
    public boolean schedule(UUID player, UUID claim, long now) {
        Entry previous = entries.get(claim);
        if (previous != null) {
            if (!previous.player().equals(player)) {
                throw new IllegalArgumentException("Claim owner mismatch");
            }
            return false;
        }
        entries.put(claim, new Entry(player, claim, now + TICKS));
        return true;
    }

    public boolean blocked(UUID player, UUID claim, long now) {
        Entry e = entries.get(claim);
        return e != null && e.player().equals(player) && now < e.due();
    }

    // Removes and returns every entry whose delay has elapsed.
    public List<Entry> ready(long now) {
        ArrayList<Entry> ready = new ArrayList<>();
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (now >= e.due()) {
                ready.add(e);
                // Removing through the iterator lets entries be dropped while the map is being
                // walked, without a ConcurrentModificationException.
                it.remove();
            }
        }
        return ready;
    }
}
