// Stand-in for Minecraft 1.21.1's ItemCooldowns: cooldown ticks left per item (the stand-in does not tick players).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ticks = new HashMap<>();

    public void addCooldown(Item item, int ticks) { this.ticks.put(item, ticks); }
    public boolean isOnCooldown(Item item) { return ticks.getOrDefault(item, 0) > 0; }
}
