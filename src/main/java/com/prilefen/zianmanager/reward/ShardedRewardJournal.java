/*
 * Serves the RewardJournal API from per-player shard files described by a schema 3 manifest. Each
 * owner's journal is loaded lazily and held in an access-ordered cache trimmed to cacheLimit,
 * except for pinned owners. The constructor checks the manifest's exact key set, its layout, its
 * directory name and its limit. Every player-keyed call goes through owner(), which refuses work
 * while the maintenance marker exists and verifies a shard before caching it. Claim-only lookups
 * (get(claim) and phase) search cached journals alone, so the owner must be loaded first. All
 * overrides synchronize on this instance, which guards cache and pins.
 */
package com.prilefen.zianmanager.reward;

import com.google.gson.JsonObject;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ShardedRewardJournal extends RewardJournal {
    private final Path manifest;
    private final Path directory;
    private final int limit;
    /**
     * With access order true, both get and put move an entry to the end, so iteration starts at
     * the least recently used owner.
     */
    private final LinkedHashMap<UUID, RewardJournal> cache = new LinkedHashMap<>(16, .75F, true);
    // Pinned owners survive trim.
    private final Map<UUID, Integer> pins = new HashMap<>();

    ShardedRewardJournal(Path manifest, JsonObject root) throws IOException {
        super(manifest);
        if (!root.keySet().equals(Set.of("schemaVersion", "layout", "directory", "cacheLimit"))
                || !root.get("layout").getAsString().equals("per-player-v1"))
            throw new IOException("Invalid sharded rewards manifest");
        this.manifest = manifest.toAbsolutePath().normalize();
        String name = root.get("directory").getAsString(); String prefix = manifest.getFileName() + ".players-";
        // The suffix must round-trip through UUID.fromString and toString, so only canonical
        // lowercase UUID text passes (uppercase hex is rejected) and no path separators can make
        // the directory anything but a sibling of the manifest.
        if (!name.startsWith(prefix) || !UUID.fromString(name.substring(prefix.length())).toString().equals(name.substring(prefix.length())))
            throw new IOException("Invalid rewards directory");
        directory = this.manifest.getParent().resolve(name);
        // intValueExact throws for fractional or out-of-range numbers such as 32.5.
        limit = root.get("cacheLimit").getAsBigDecimal().intValueExact();
        if (limit < 1 || limit > 64 || !StorageFiles.isDirectory(directory) || StorageFiles.isSymbolicLink(directory))
            throw new IOException("Invalid rewards cache/directory");
    }

    private RewardJournal owner(UUID player) {
        // Fail closed while the maintenance marker exists, even for cached owners.
        try {
            ensureHealthy();
            var existing = cache.get(player);
            // A cache hit skips the shard checks, but ensureHealthy above still runs on every
            // call.
            if (existing != null) return existing;
            Path shard = directory.resolve(player + ".json");
            if (StorageFiles.isSymbolicLink(shard)) throw new IOException("Symlink reward shard refused");
            if (StorageFiles.exists(shard)) {
                // The version is read from the raw shard before opening it; only versions 1 and 2
                // are accepted, and an absent shard skips this check.
                int shardVersion = RewardFiles.read(shard, 16777216L).getAsJsonObject().get("schemaVersion").getAsBigDecimal().intValueExact();
                if (shardVersion != 1 && shardVersion != 2) throw new IOException("Unsupported owner journal version");
            }
            RewardJournal loaded = RewardJournal.open(shard);
            // Rejects a shard containing any claim for a different player.
            if (loaded.allForMaintenance().stream().anyMatch(claim -> !player.equals(claim.player())))
                throw new IOException("Reward shard belongs to another player");
            cache.put(player, loaded); trim(); return loaded;
        } catch (IOException exception) { throw new UncheckedIOException("Cannot load player reward journal; original preserved", exception); }
    }
    /**
     * Evicts from the least recently used end, skipping pinned owners; for example, with limit 2
     * and cache [A pinned, B], loading C gives [A, B, C] and then B is removed, leaving [A, C].
     */
    private void trim() {
        var iterator = cache.entrySet().iterator();
        // If every remaining entry is pinned, the loop ends with the cache still above the limit.
        while (cache.size() > limit && iterator.hasNext()) {
            var entry = iterator.next();
            if (pins.containsKey(entry.getKey())) continue;
            iterator.remove();
        }
    }
    private RewardJournal loaded(UUID claim) {
        // Only cached journals are searched, so a claim whose owner has been evicted is not found.
        for (RewardJournal journal : cache.values()) if (journal.get(claim) != null) return journal;
        throw new IllegalStateException("Load owning player before changing a reward");
    }

    @Override public synchronized OwnerLease usePlayer(UUID player) {
        // The pin is taken before loading so that the trim inside owner() cannot evict this
        // player.
        pins.merge(player, 1, Integer::sum);
        try { owner(player); } catch (RuntimeException exception) {
            // A loading failure releases the pin; returning null at count 1 removes the mapping
            // entirely.
            pins.computeIfPresent(player, (ignored, count) -> count == 1 ? null : count - 1);
            throw exception;
        }
        // Closing the lease drops one pin and trims, applying any eviction the pin had deferred.
        return () -> { synchronized (this) { pins.computeIfPresent(player, (ignored, count) -> count == 1 ? null : count - 1); trim(); } };
    }
    @Override synchronized void ensureHealthy() throws IOException {
        // This marker name matches the one RewardStorageMaintenance creates during migration.
        if (StorageFiles.exists(manifest.resolveSibling(manifest.getFileName() + ".maintenance")))
            throw new IOException("Reward storage maintenance in progress");
    }
    @Override public synchronized RewardClaim get(UUID player, UUID claim) { return owner(player).get(player, claim); }
    @Override public synchronized RewardClaim get(UUID claim) {
        for (RewardJournal journal : cache.values()) { RewardClaim found = journal.get(claim); if (found != null) return found; }
        return null;
    }
    @Override public synchronized List<RewardClaim> forPlayer(UUID player) { return owner(player).forPlayer(player); }
    @Override public synchronized RewardClaim latest(UUID player, String trainer) { return owner(player).latest(player, trainer); }
    @Override public synchronized long remaining(UUID player, String trainer, RewardDefinition definition, long now) {
        return owner(player).remaining(player, trainer, definition, now);
    }
    @Override public synchronized boolean reserve(UUID player, String trainer, RewardDefinition definition) throws IOException {
        return owner(player).reserve(player, trainer, definition);
    }
    @Override public synchronized boolean reserveAt(UUID player, String trainer, RewardDefinition definition, long now, UUID battle) throws IOException {
        return owner(player).reserveAt(player, trainer, definition, now, battle);
    }
    @Override public synchronized boolean reserveAt(UUID player, String trainer, RewardDefinition definition, long now, UUID battle, boolean recordEmpty) throws IOException {
        return owner(player).reserveAt(player, trainer, definition, now, battle, recordEmpty);
    }
    @Override public synchronized void phase(UUID claim, int index, RewardClaim.Phase phase, String detail) throws IOException {
        ensureHealthy(); loaded(claim).phase(claim, index, phase, detail);
    }
    @Override public synchronized void resolve(UUID player, UUID claim, int index, UUID admin, String decision, String evidence) throws IOException {
        ensureHealthy(); owner(player).resolve(player, claim, index, admin, decision, evidence);
    }
    /**
     * A whole-store listing is refused; callers must use forPlayer for each owner.
     */
    @Override synchronized List<RewardClaim> allForMaintenance() { throw new IllegalStateException("Sharded journals must be inspected per player"); }
}
