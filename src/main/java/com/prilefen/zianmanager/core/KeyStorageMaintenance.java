/*
 * Splits a single key ledger file into per-player shard files while the server is offline, then
 * rewrites the ledger path as a schema-2 manifest that KeyShards accepts. Shards are built and
 * verified in a staging directory, and the original bytes are archived and verified. The staging
 * directory is then atomically renamed into place, and only after that is the manifest replaced,
 * so the manifest never names an incomplete directory. A marker file keeps a second migration from
 * running at the same time.
 */
package com.prilefen.zianmanager.core;

import com.google.gson.JsonObject;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Creates an offline rollback archive before publishing per-player key shards. */
public final class KeyStorageMaintenance {
    public static Path migrateOffline(Path manifest) throws IOException {
        manifest = manifest.toAbsolutePath().normalize();
        if (StorageFiles.isSymbolicLink(manifest)) throw new IOException("Symlink key ledger refused");
        boolean legacy = StorageFiles.exists(manifest);
        // The cap is 16 MiB (16,777,216 bytes), because the whole file is read into memory for the
        // later change checks.
        if (legacy && StorageFiles.size(manifest) > 16 * 1024 * 1024) throw new IOException("Oversized key ledger");
        byte[] before = legacy ? StorageFiles.readAllBytes(manifest) : null;
        KeyLedger ledger = new KeyLedger(manifest);
        Map<UUID, KeyLedger.Cost> records = ledger.snapshot();
        LinkedHashMap<UUID, Map<UUID, KeyLedger.Cost>> players = new LinkedHashMap<>();
        // Groups claims by owning player in snapshot order; each player becomes one shard file.
        records.forEach((claim, cost) -> players.computeIfAbsent(cost.player(), k -> new LinkedHashMap<>()).put(claim, cost));
        Path parent = manifest.getParent();
        StorageFiles.createDirectories(parent);
        String id = UUID.randomUUID().toString();
        String shardDirectory = manifest.getFileName() + ".players-" + id;
        Path stage = parent.resolve(shardDirectory + ".staging");
        Path publish = parent.resolve(shardDirectory);
        Path marker = manifest.resolveSibling(manifest.getFileName() + ".maintenance");
        boolean locked = false;
        try {
            // CREATE_NEW fails if the marker already exists, so a second migration stops here.
            // locked is set only after creation, so the finally block never deletes a marker that
            // this run did not create.
            StorageFiles.writeString(marker, "Offline key migration; directory=" + shardDirectory,
                java.nio.file.StandardOpenOption.CREATE_NEW);
            locked = true;
            force(marker);
            forceDirectory(parent);
            StorageFiles.createDirectory(stage);
            for (var entry : players.entrySet()) {
                Path shard = stage.resolve(entry.getKey() + ".json");
                AtomicJson.write(shard, new KeyLedger.Data(1, entry.getValue()));
                // Each shard is reread and must equal the records it was built from before
                // anything is published.
                if (!new KeyLedger(shard).snapshot().equals(entry.getValue()))
                    throw new IOException("Key shard verification failed");
            }
            forceDirectory(stage);
            // Comparing against the bytes read at the start detects keys written meanwhile by a
            // running server. Without a legacy file, any file that appears at the path is treated
            // the same way.
            if (legacy) {
                if (!java.util.Arrays.equals(before, StorageFiles.readAllBytes(manifest)))
                    throw new IOException("Keys changed; server must be offline");
                Path archive = parent.resolve(manifest.getFileName() + ".archive-" + id);
                StorageFiles.write(archive, before, java.nio.file.StandardOpenOption.CREATE_NEW);
                force(archive);
                if (!java.util.Arrays.equals(before, StorageFiles.readAllBytes(archive)))
                    throw new IOException("Key archive verification failed");
            } else if (StorageFiles.exists(manifest)) {
                throw new IOException("Keys appeared; server must be offline");
            }
            forceDirectory(parent);
            // Publication is one atomic rename. A failure before this point leaves the manifest
            // path untouched and the new shards only under the staging name.
            StorageFiles.move(stage, publish, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            forceDirectory(parent);
            JsonObject root = new JsonObject();
            root.addProperty("schema", 2);
            root.addProperty("layout", "per-player-v1");
            root.addProperty("directory", shardDirectory);
            // These values pass the KeyShards constructor checks: exactly four keys, the matching
            // layout, the directory prefix plus UUID, and a limit of 32, inside 1 to 64.
            root.addProperty("cacheLimit", 32);
            AtomicJson.write(manifest, root);
        } finally {
            if (locked) { StorageFiles.deleteIfExists(marker); forceDirectory(parent); }
        }
        return publish;
    }

    /**
     * Flushes file content and metadata to storage through FileChannel.force(true).
     */
    private static void force(Path file) throws IOException {
        try (var channel = StorageFiles.channel(file, java.nio.file.StandardOpenOption.WRITE)) { channel.force(true); }
    }
    private static void forceDirectory(Path directory) throws IOException {
        // Syncing the directory persists new entries and renames. It is skipped whenever os.name
        // contains "windows".
        if (System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT).contains("windows")) return;
        try (var channel = StorageFiles.channel(directory, java.nio.file.StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    public static void main(String[] arguments) throws Exception {
        // Expects exactly "migrate-offline" and the ledger path, and prints the published shard
        // directory.
        if (arguments.length != 2 || !arguments[0].equals("migrate-offline"))
            throw new IllegalArgumentException("Usage: migrate-offline <keys.json>; stop server and disable restart first");
        System.out.println(migrateOffline(Path.of(arguments[1])));
    }
}
