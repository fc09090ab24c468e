/*
 * Covers the reward journal: the single claims.json ledger, its migration by
 * RewardStorageMaintenance into per-player shards with a manifest, fault injection during
 * migration, the maintenance marker lockout, shard cache eviction with leases, and cooldown cycles
 * and failed writes in single-file mode. The static helpers claim, ledger, json and listing are
 * also imported by RewardRetentionTest, so changing their output changes both test classes.
 */
package com.prilefen.zianmanager.reward;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.reward.RewardClaim.Phase;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardStorageTest {
    static final UUID A = UUID.randomUUID(), B = UUID.randomUUID();
    static final UUID C1 = UUID.randomUUID(), C2 = UUID.randomUUID(), C3 = UUID.randomUUID();
    @TempDir Path dir;

    /**
     * Builds a claim for reward "boss" with a single part of two diamonds in the given phase; the
     * remaining constructor values are fixed.
     */
    static RewardClaim claim(UUID id, UUID player, long created, Phase phase) {
        return new RewardClaim(id, player, "boss", created, List.of(new RewardClaim.Part("item", "minecraft:diamond", 2, phase, "")),
                1, 10, null, false);
    }

    /**
     * Writes a schemaVersion 2 claims.json through RewardFiles, the format that migration and
     * single-file opening expect.
     */
    static Path ledger(Path parent, RewardClaim... claims) throws IOException {
        JsonArray array = new JsonArray();
        for (RewardClaim claim : claims) array.add(RewardFiles.GSON.toJsonTree(claim));
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 2);
        root.add("claims", array);
        Path file = parent.resolve("claims.json");
        RewardFiles.write(file, root);
        return file;
    }

    static JsonObject json(Path file) throws IOException { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    static List<Path> listing(Path parent, String glob) throws IOException {
        // The matches are collected into a list before the directory stream is closed.
        try (var stream = Files.newDirectoryStream(parent, glob)) { return java.util.stream.StreamSupport.stream(stream.spliterator(), false).toList(); }
    }

    /**
     * Migrates three claims, two for A and one for B, and checks the whole result: the counts, the
     * archived original bytes, the shard contents, a schemaVersion 3 manifest, a removed marker
     * and no leftover staging files.
     */
    Path migrated() throws IOException {
        Path file = ledger(dir, claim(C1, A, 5, Phase.DELIVERED), claim(C2, A, 6, Phase.PENDING), claim(C3, B, 7, Phase.REVIEW));
        byte[] original = Files.readAllBytes(file);
        RewardStorageMaintenance.Result result = RewardStorageMaintenance.migrateOffline(file);
        assertEquals(2, result.players());
        assertEquals(3, result.claims());
        assertArrayEquals(original, Files.readAllBytes(result.archive()));
        String name = result.directory().getFileName().toString();
        // The archive name is the shard directory name with "players-" replaced by "archive-".
        assertEquals(name.replace("players-", "archive-"), result.archive().getFileName().toString());
        assertEquals(2, json(result.directory().resolve(A + ".json")).getAsJsonArray("claims").size());
        assertEquals(C3.toString(), json(result.directory().resolve(B + ".json")).getAsJsonArray("claims")
                .get(0).getAsJsonObject().get("id").getAsString());
        JsonObject manifest = json(file);
        assertEquals(3, manifest.get("schemaVersion").getAsInt());
        assertEquals("per-player-v1", manifest.get("layout").getAsString());
        assertEquals(name, manifest.get("directory").getAsString());
        assertFalse(Files.exists(dir.resolve("claims.json.maintenance")));
        assertTrue(listing(dir, "*.staging").isEmpty());
        return file;
    }

    @Test void migrationWritesShardsArchiveAndManifestServedBySharding() throws IOException {
        RewardJournal journal = RewardJournal.open(migrated());
        assertInstanceOf(ShardedRewardJournal.class, journal);
        assertEquals(claim(C1, A, 5, Phase.DELIVERED), journal.get(A, C1));
        // get(player, claim) looks only in that player's shard, so C1 is not found under B.
        assertNull(journal.get(B, C1));
        assertTrue(journal.get(B, C3).review());
    }

    @Test void faultBeforePublishingLeavesLedgerUntouchedAndMarkerRefuses() throws IOException {
        Path file = ledger(dir, claim(C1, A, 5, Phase.DELIVERED));
        byte[] original = Files.readAllBytes(file);
        assertThrows(IOException.class, () -> RewardStorageMaintenance.migrateOffline(file, point -> {
            // Failing at SHARDS_PREPARED aborts before the manifest is published. The ledger keeps
            // its bytes, only .staging directories are left behind, the marker is cleared and the
            // single file still opens.
            if (point == RewardStorageMaintenance.Point.SHARDS_PREPARED) throw new IOException("crash");
        }));
        assertArrayEquals(original, Files.readAllBytes(file));
        assertTrue(listing(dir, "claims.json.players-*").stream().allMatch(p -> p.toString().endsWith(".staging")));
        assertFalse(Files.exists(dir.resolve("claims.json.maintenance")));
        assertEquals(1, RewardJournal.open(file).forPlayer(A).size());

        // A marker left by another run makes migration refuse without touching the ledger or
        // removing the marker.
        Files.writeString(dir.resolve("claims.json.maintenance"), "other run");
        assertThrows(IOException.class, () -> RewardStorageMaintenance.migrateOffline(file));
        assertArrayEquals(original, Files.readAllBytes(file));
        assertTrue(Files.exists(dir.resolve("claims.json.maintenance")));
    }

    @Test void shardedJournalRefusesWhileMaintenanceMarkerExists() throws IOException {
        RewardJournal journal = RewardJournal.open(migrated());
        Files.writeString(dir.resolve("claims.json.maintenance"), "x");
        // A marker created after opening blocks the journal: reads throw unchecked, writes throw
        // IOException.
        assertThrows(UncheckedIOException.class, () -> journal.forPlayer(A));
        assertThrows(IOException.class, () -> journal.phase(C1, 0, Phase.DELIVERED, ""));
    }

    @Test void shardCacheEvictsLeastRecentButKeepsLeasedOwners() throws IOException {
        Path file = migrated();
        JsonObject manifest = json(file);
        // With a limit of 1, only one player's shard stays cached.
        manifest.addProperty("cacheLimit", 1);
        RewardFiles.write(file, manifest);
        RewardJournal journal = RewardJournal.open(file);
        journal.forPlayer(A);
        assertNotNull(journal.get(C1));
        journal.forPlayer(B);
        assertNull(journal.get(C1), "A evicted, get(claim) only searches cached owners");
        // Changing the phase of a claim whose owner is not cached fails instead of loading the
        // shard.
        assertThrows(IllegalStateException.class, () -> journal.phase(C1, 0, Phase.CANCELLED, ""));
        // While the lease is held, A stays cached past the limit, and the phase change is written
        // to A's shard file, as checked below.
        try (var lease = journal.usePlayer(A)) {
            journal.forPlayer(B);
            assertNotNull(journal.get(C1), "leased owner kept past cacheLimit");
            journal.phase(C2, 0, Phase.REVIEW, "lost");
        }
        // Once the lease is closed, loading B evicts A again.
        journal.forPlayer(B);
        assertNull(journal.get(C1));
        Path shards = dir.resolve(manifest.get("directory").getAsString());
        assertTrue(RewardJournal.open(shards.resolve(A + ".json")).get(C2).review());

        UUID thief = UUID.randomUUID();
        Files.copy(shards.resolve(B + ".json"), shards.resolve(thief + ".json"));
        // A shard copied under another player's name is rejected on load.
        assertThrows(UncheckedIOException.class, () -> journal.forPlayer(thief));
    }

    @Test void singleFileJournalCooldownCyclesPhasesAndFailedWrite() throws IOException {
        Path file = dir.resolve("claims.json");
        RewardJournal journal = RewardJournal.open(file);
        RewardDefinition boss = new RewardDefinition("boss", 1, false,
                List.of(new RewardDefinition.Entry("item", "minecraft:diamond", 1, 3, 1)), 10);
        assertTrue(journal.reserveAt(A, "boss", boss, 1_000, null));
        assertFalse(journal.reserveAt(A, "boss", boss, 301_000, null));
        // Reserved at 1_000, the reservation is refused at 301_000 with 300_000 remaining, so the
        // cooldown ends at 601_000, where the second cycle starts.
        assertEquals(300_000, journal.remaining(A, "boss", boss, 301_000));
        assertTrue(journal.reserveAt(A, "boss", boss, 601_000, null));
        assertEquals(2, journal.latest(A, "boss").cycle());
        UUID id = journal.latest(A, "boss").id();

        // resolve refuses a part that is not yet in REVIEW, and also refuses a caller who is not
        // the claim's owner.
        assertThrows(IllegalArgumentException.class, () -> journal.resolve(A, id, 0, B, "delivered", "log"));
        journal.phase(id, 0, Phase.REVIEW, "lost");
        assertThrows(IllegalArgumentException.class, () -> journal.resolve(B, id, 0, B, "delivered", "log"));
        journal.resolve(A, id, 0, B, "delivered", "log");
        RewardJournal reread = RewardJournal.open(file);
        assertTrue(reread.get(id).complete());
        assertEquals(2, reread.forPlayer(A).size());

        // A directory at .claims.json.tmp makes the next write fail. The journal then keeps its
        // two claims and cycle 2, so the failed reservation left no partial change.
        Files.createDirectory(dir.resolve(".claims.json.tmp"));
        assertThrows(IOException.class, () -> journal.reserveAt(A, "boss", boss, 9_000_000, null));
        assertEquals(2, journal.forPlayer(A).size());
        assertEquals(2, journal.latest(A, "boss").cycle());
    }
}
