/*
 * Runs RewardRetention.cleanupOffline against a temporary world whose reward ledger has first been
 * migrated into per-player shards. The idle player was last active 100 days ago and the active one
 * now. The idle player has an old delivered claim, an old pending claim and a recent cancelled
 * claim; the active player has one old delivered claim. The tests compare a preview with an
 * applied run, inspect the gzip archive and the receipts left behind, and check that cleanup
 * refuses to run unless the storage manager is "sqlite-v1".
 */
package com.prilefen.zianmanager.reward;

import static com.prilefen.zianmanager.reward.RewardStorageTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.reward.RewardClaim.Phase;
import com.prilefen.zianmanager.storage.StorageFiles;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardRetentionTest {
    /**
     * NOW is read once, so every claim age and activity time is measured from the same instant.
     */
    static final long DAY = 86_400_000L, NOW = System.currentTimeMillis();
    final UUID idle = UUID.randomUUID(), active = UUID.randomUUID();
    final UUID oldDone = UUID.randomUUID(), oldPending = UUID.randomUUID(), recentDone = UUID.randomUUID(), activeDone = UUID.randomUUID();
    @TempDir Path world;

    /**
     * Releases whatever StorageFiles opened for the world during the test, so the next test starts
     * from its own temporary world.
     */
    @AfterEach void close() { StorageFiles.closeAll(); }

    Path shards(String manager) throws IOException {
        Files.createDirectories(world.resolve("zian-storage"));
        // The manager line in storage.properties decides whether cleanup may run.
        Files.writeString(world.resolve("zian-storage/storage.properties"), "manager=" + manager + "\n");
        Path data = Files.createDirectories(world.resolve("data/zianmanager"));
        Path ledger = ledger(data, claim(oldDone, idle, NOW - 200 * DAY, Phase.DELIVERED), claim(oldPending, idle, NOW - 200 * DAY, Phase.PENDING),
                claim(recentDone, idle, NOW - DAY, Phase.CANCELLED), claim(activeDone, active, NOW - 200 * DAY, Phase.DELIVERED));
        Path directory = RewardStorageMaintenance.migrateOffline(ledger).directory();
        // Activity is recorded after migration, against the world directory.
        StorageFiles.recordActivity(world, idle, NOW - 100 * DAY);
        StorageFiles.recordActivity(world, active, NOW);
        return directory;
    }

    @Test void previewCountsAndApplyRetiresOldClaimsOfInactivePlayers() throws Exception {
        Path shards = shards("sqlite-v1");
        Path idleShard = shards.resolve(idle + ".json"), activeShard = shards.resolve(active + ".json");
        byte[] idleBefore = Files.readAllBytes(idleShard), activeBefore = Files.readAllBytes(activeShard);

        // Passing false only previews: it returns the same counts as the applied run and sets the
        // flag false, while the shard bytes stay the same and no archive is written.
        assertEquals(new RewardRetention.Result(1, 1, false), RewardRetention.cleanupOffline(world, false));
        assertArrayEquals(idleBefore, Files.readAllBytes(idleShard));
        assertTrue(listing(shards, "reward-history.archive-*").isEmpty());

        assertEquals(new RewardRetention.Result(1, 1, true), RewardRetention.cleanupOffline(world, true));
        List<String> kept = json(idleShard).getAsJsonArray("claims").asList().stream()
                .map(e -> e.getAsJsonObject().get("id").getAsString()).toList();
        // Only oldDone is removed. oldPending is not finished, recentDone is one day old, and
        // activeDone's owner is active, so the active shard is unchanged.
        assertEquals(List.of(oldPending.toString(), recentDone.toString()), kept);
        assertArrayEquals(activeBefore, Files.readAllBytes(activeShard));

        List<Path> archives = listing(shards, "reward-history.archive-*.json.gz");
        assertEquals(1, archives.size());
        // The single archive is gzip-compressed JSON whose "retired" array holds the removed
        // claim.
        try (var in = new GZIPInputStream(Files.newInputStream(archives.get(0)))) {
            JsonObject archive = JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(oldDone.toString(), archive.getAsJsonArray("retired").get(0).getAsJsonObject().get("id").getAsString());
        }

        RewardClaim receipt = RewardJournal.open(idleShard).get(idle, oldDone);
        // A retired claim still answers get as a receipt marked retired and complete, with its
        // original creation time.
        assertTrue(receipt.retired() && receipt.complete());
        assertEquals(NOW - 200 * DAY, receipt.created());
        assertEquals(Phase.PENDING, RewardJournal.open(idleShard).get(idle, oldPending).parts().get(0).phase());
    }

    @Test void refusesWithoutSqliteManager() throws Exception {
        Path shards = shards("none");
        byte[] before = Files.readAllBytes(shards.resolve(idle + ".json"));
        // With manager "none" the run fails and the shard is not touched.
        assertThrows(IOException.class, () -> RewardRetention.cleanupOffline(world, true));
        assertArrayEquals(before, Files.readAllBytes(shards.resolve(idle + ".json")));
    }
}
