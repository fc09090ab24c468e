/*
 * Holds per-player key ledgers from the shard directory named by a manifest and keeps at most a
 * configured number in memory, dropping the least recently accessed first. The constructor
 * validates the manifest. owner loads or returns a ledger, and getLoaded searches only ledgers
 * already loaded. take pins a player so that eviction skips its ledger for the whole take.
 */
package com.prilefen.zianmanager.core;

import com.google.gson.JsonObject;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bounded least-recently-used cache over per-player key shards. Players pinned
 * during a take are not evicted until the take has finished.
 */
final class KeyShards {
    private final Path directory;
    /**
     * Access order (the third argument) makes iteration run from least to most recently read or
     * inserted entry, which trim relies on to evict the oldest first.
     */
    private final LinkedHashMap<UUID, KeyLedger> cache = new LinkedHashMap<>(16, .75f, true);
    private final Set<UUID> pinned = new HashSet<>();
    private final int limit;

    KeyShards(Path manifest, JsonObject root) throws IOException {
        // The manifest must have exactly these four keys. The directory must be the manifest file
        // name plus ".players-" and a UUID in canonical form, such as keys.json.players-<uuid>;
        // the round-trip comparison rejects any other spelling of the UUID.
        if (!root.keySet().equals(Set.of("schema", "layout", "directory", "cacheLimit"))
            || !root.get("layout").getAsString().equals("per-player-v1"))
            throw new IOException("Manifiesto de llaves inválido");
        String name = root.get("directory").getAsString();
        String prefix = manifest.getFileName() + ".players-";
        if (!name.startsWith(prefix) || !UUID.fromString(name.substring(prefix.length())).toString()
            .equals(name.substring(prefix.length())))
            throw new IOException("Directorio de llaves inválido");
        directory = manifest.toAbsolutePath().getParent().resolve(name);
        limit = root.get("cacheLimit").getAsBigDecimal().intValueExact();
        if (limit < 1 || limit > 64 || !StorageFiles.isDirectory(directory) || StorageFiles.isSymbolicLink(directory))
            throw new IOException("Caché de llaves inválida");
    }

    synchronized KeyLedger owner(UUID player) {
        KeyLedger ledger = cache.get(player);
        if (ledger != null) return ledger;
        try {
            Path file = directory.resolve(player + ".json");
            if (StorageFiles.isSymbolicLink(file)) throw new IOException("Enlace de llaves rechazado");
            JsonObject json = AtomicJson.read(file, JsonObject.class, null);
            // A shard without a schema is accepted, but a present schema must be 1, and every
            // record in it must belong to this player.
            if (json != null && json.get("schema").getAsInt() != 1)
                throw new IOException("Esquema de llaves de jugador inválido");
            ledger = new KeyLedger(file);
            if (ledger.snapshot().values().stream().anyMatch(c -> !player.equals(c.player())))
                throw new IOException("Llaves de otro jugador");
            cache.put(player, ledger);
            trim();
            return ledger;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stops as soon as the size is within the limit and skips pinned entries, so with many players
     * pinned the cache can stay above the limit until a later trim.
     */
    private void trim() {
        for (Iterator<Map.Entry<UUID, KeyLedger>> it = cache.entrySet().iterator(); cache.size() > limit && it.hasNext();) {
            Map.Entry<UUID, KeyLedger> entry = it.next();
            if (!pinned.contains(entry.getKey())) it.remove();
        }
    }

    /**
     * Never touches disk: a claim held by an unloaded or evicted player returns null. Cost grows
     * with the number of cached ledgers.
     */
    synchronized KeyLedger.Cost getLoaded(UUID claim) {
        for (KeyLedger ledger : cache.values()) {
            KeyLedger.Cost cost = ledger.get(claim);
            if (cost != null) return cost;
        }
        return null;
    }

    synchronized void take(UUID claim, UUID player, KeyLedger.Port transaction) throws Exception {
        // already catches a pin held by an enclosing call on the same thread (the monitor is
        // reentrant), so only the outermost take unpins. trim then reruns to evict entries that
        // pinning kept above the limit.
        boolean already = pinned.contains(player);
        pinned.add(player);
        try { owner(player).take(claim, player, transaction); }
        finally {
            if (!already) pinned.remove(player);
            trim();
        }
    }
}
