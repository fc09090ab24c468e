// Test double of a hybrid server's Bukkit: the permissions a permissions plugin grants each player.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Bukkit {
    public static final Map<UUID, Set<String>> GRANTS = new HashMap<>();

    public static Player getPlayer(UUID id) { return GRANTS.containsKey(id) ? new Player(GRANTS.get(id)) : null; }

    public record Player(Set<String> granted) {
        public boolean hasPermission(String node) { return granted.contains(node); }
    }

    private Bukkit() {}
}
