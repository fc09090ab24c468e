/*
 * Checks how KeyLedger records which player each claim charged a key to, in two layouts: a single
 * JSON file, and per-player shards with a manifest produced by
 * KeyStorageMaintenance.migrateOffline. The port only increments a counter, so each test can tell
 * exactly how many keys a take actually charged. The tests cover the migration output, refusal
 * while a maintenance marker exists, take-once behaviour, withdrawal when the port fails, and
 * shard cache eviction with pinning during a take.
 */
package com.prilefen.zianmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyLedgerTest {
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();
    final UUID a1 = UUID.randomUUID(), a2 = UUID.randomUUID(), b1 = UUID.randomUUID();
    final AtomicInteger taken = new AtomicInteger();
    final KeyLedger.Port port = taken::incrementAndGet;
    @TempDir Path dir;

    static JsonObject json(Path file) throws IOException { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    /**
     * Writes a schema 1 single-file ledger holding two claims for a and one for b, the input every
     * migration test starts from.
     */
    Path keys() throws IOException {
        Path file = dir.resolve("keys.json");
        AtomicJson.write(file, new KeyLedger.Data(1, Map.of(a1, new KeyLedger.Cost(a, 10), a2, new KeyLedger.Cost(a, 11), b1, new KeyLedger.Cost(b, 12))));
        return file;
    }

    @Test void migrationShardsPerPlayerArchivesAndServesThroughManifest() throws Exception {
        Path file = keys();
        byte[] original = Files.readAllBytes(file);
        // The returned shard directory is named with "players-". The untouched original bytes are
        // archived under the same name with "archive-".
        Path shards = KeyStorageMaintenance.migrateOffline(file);
        String name = shards.getFileName().toString();
        assertArrayEquals(original, Files.readAllBytes(dir.resolve(name.replace("players-", "archive-"))));
        assertEquals(Map.of(a1, new KeyLedger.Cost(a, 10), a2, new KeyLedger.Cost(a, 11)), new KeyLedger(shards.resolve(a + ".json")).snapshot());
        assertEquals(Map.of(b1, new KeyLedger.Cost(b, 12)), new KeyLedger(shards.resolve(b + ".json")).snapshot());
        // keys.json itself becomes a schema 2 manifest that points at the shard directory.
        JsonObject manifest = json(file);
        assertEquals(2, manifest.get("schema").getAsInt());
        assertEquals("per-player-v1", manifest.get("layout").getAsString());
        assertEquals(name, manifest.get("directory").getAsString());
        assertFalse(Files.exists(dir.resolve("keys.json.maintenance")));

        KeyLedger ledger = new KeyLedger(file);
        // A sharded ledger cannot produce a whole snapshot.
        assertThrows(IllegalStateException.class, ledger::snapshot);
        // get only sees shards already loaded; a's shard is loaded by a take for a.
        assertNull(ledger.get(a1), "shard of a not loaded yet");
        ledger.take(a1, a, port);
        // A claim already on record is answered from the shard without calling the port.
        assertEquals(0, taken.get(), "a claim already charged takes no key");
        assertEquals(new KeyLedger.Cost(a, 10), ledger.get(a1));
        UUID fresh = UUID.randomUUID();
        ledger.take(fresh, a, port);
        assertEquals(1, taken.get());
        // A new claim calls the port once, and the record lands in a's own shard file.
        assertEquals(a, new KeyLedger(shards.resolve(a + ".json")).snapshot().get(fresh).player());
    }

    @Test void migrationRefusedWhileMarkerExists() throws Exception {
        Path file = keys();
        byte[] original = Files.readAllBytes(file);
        Files.writeString(dir.resolve("keys.json.maintenance"), "other run");
        assertThrows(IOException.class, () -> KeyStorageMaintenance.migrateOffline(file));
        assertArrayEquals(original, Files.readAllBytes(file));
        assertTrue(Files.exists(dir.resolve("keys.json.maintenance")));
        // Only keys.json and the marker remain: a refused run writes no shards and no archive.
        try (var listing = Files.list(dir)) { assertEquals(2, listing.count()); }
    }

    @Test void singleFileTakesOnceAndWithdrawsWhenPortFails() throws Exception {
        Path file = dir.resolve("keys.json");
        KeyLedger ledger = new KeyLedger(file);
        // When the port throws, the claim is withdrawn both in memory and on disk, and the port's
        // exception propagates.
        assertThrows(IllegalStateException.class, () -> ledger.take(a1, a, () -> { throw new IllegalStateException("full"); }));
        assertNull(ledger.get(a1));
        assertTrue(new KeyLedger(file).snapshot().isEmpty());
        ledger.take(a1, a, port);
        ledger.take(a1, a, port);
        assertEquals(1, taken.get());
        // A claim charged to a cannot be taken again for b, and the original owner is kept.
        assertThrows(IllegalArgumentException.class, () -> ledger.take(a1, b, port));
        assertEquals(a, new KeyLedger(file).get(a1).player());
    }

    @Test void shardCacheEvictsButPinsPlayerDuringTakeAndRejectsForeignShard() throws Exception {
        Path file = dir.resolve("keys.json");
        String name = "keys.json.players-" + UUID.randomUUID();
        Path shards = Files.createDirectory(dir.resolve(name));
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schema", 2);
        manifest.addProperty("layout", "per-player-v1");
        manifest.addProperty("directory", name);
        // A cache limit of 1 means that loading a second player's shard goes over the limit.
        manifest.addProperty("cacheLimit", 1);
        AtomicJson.write(file, manifest);
        KeyLedger ledger = new KeyLedger(file);

        List<Boolean> seen = new ArrayList<>();
        ledger.take(a1, a, () -> {
            // Taking for b inside a's port call loads b past the limit while a's take is still
            // running.
            ledger.take(b1, b, port);
            seen.add(ledger.get(a1) != null);
        });
        assertEquals(List.of(true), seen, "a pinned during its take while b loaded past the limit");
        ledger.take(b1, b, port);
        // Once a's take has finished, using b evicts a.
        assertNull(ledger.get(a1), "a evicted once b was used");
        assertNotNull(ledger.get(b1));

        UUID thief = UUID.randomUUID();
        Files.copy(shards.resolve(a + ".json"), shards.resolve(thief + ".json"));
        // The copied file holds a's records under another player's name, so loading it fails.
        assertThrows(UncheckedIOException.class, () -> ledger.take(UUID.randomUUID(), thief, port));

        // An unknown manifest key makes opening fail.
        manifest.addProperty("extra", 1);
        AtomicJson.write(file, manifest);
        assertThrows(IOException.class, () -> new KeyLedger(file));
    }
}
