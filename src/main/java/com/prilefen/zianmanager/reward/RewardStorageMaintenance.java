/*
 * Splits a single JSON rewards ledger into one shard file per player while the server is offline,
 * then replaces the ledger with a manifest that names the shard directory. migrateOffline
 * validates the ledger through RewardJournal and groups its claims by owner. It writes each shard
 * into a staging directory and re-reads it to check it. It then archives the original bytes, moves
 * staging into place atomically and writes the manifest. A .maintenance marker created with
 * CREATE_NEW blocks a second run while this one is working and is removed in finally. The Fault
 * hook lets tests inject failures at two checkpoints, and main prints a JSON summary of the
 * Result.
 */
package com.prilefen.zianmanager.reward;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Offline converter from a single-file rewards ledger to per-player shards. */
public final class RewardStorageMaintenance {
    /**
     * Checkpoints handed to Fault: the first comes after shards and archive are durable but before
     * the rename, the second after the manifest has replaced the ledger.
     */
    enum Point { SHARDS_PREPARED, MANIFEST_COMMITTED }
    @FunctionalInterface interface Fault { void at(Point point) throws IOException; }
    /**
     * Converts a valid single-file ledger after the server is stopped and restart is disabled.
     * The original is archived and every owner shard is verified before the ledger is replaced
     * by a manifest pointing at the shard directory.
     */
    public static Result migrateOffline(Path ledger) throws IOException {
        // The public entry passes a no-op fault hook.
        return migrateOffline(ledger, point -> {});
    }

    static Result migrateOffline(Path ledger, Fault fault) throws IOException {
        // Making the path absolute guarantees getParent below is non-null even for a bare name
        // such as rewards.json.
        ledger = ledger.toAbsolutePath().normalize();
        if (StorageFiles.isSymbolicLink(ledger))
            throw new IOException("Symlink ledger refused");
        boolean existed = StorageFiles.exists(ledger);
        // The cap is 16 MiB (16 * 1024 * 1024 bytes).
        if (existed && StorageFiles.size(ledger) > 16777216L)
            throw new IOException("Oversized rewards ledger; original preserved");
        // Raw bytes are captured before RewardJournal.open validates the file and are compared
        // afterwards, so the parsed claims and the JSON split below come from identical content.
        byte[] source = existed ? StorageFiles.readAllBytes(ledger) : null;
        RewardJournal journal = RewardJournal.open(ledger);
        List<RewardClaim> claims = journal.allForMaintenance();
        if (existed && !Arrays.equals(source, StorageFiles.readAllBytes(ledger)))
            throw new IOException("Ledger changed during validation");
        JsonObject root = existed ? JsonParser.parseString(new String(source, StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        // A missing ledger is treated as an empty schema 2 ledger, which yields zero shards and no
        // archive.
        if (!existed) { root.addProperty("schemaVersion", 2); root.add("claims", new JsonArray()); }
        Map<UUID, JsonArray> owners = new LinkedHashMap<>();
        // LinkedHashMap keeps owners in the order of their first claim; each claim is deep-copied
        // so shard arrays share no nodes with root, and a malformed player string makes
        // UUID.fromString throw before anything is written.
        for (JsonElement element : root.getAsJsonArray("claims"))
            owners.computeIfAbsent(UUID.fromString(element.getAsJsonObject().get("player").getAsString()), key -> new JsonArray())
                    .add(element.deepCopy());

        Path parent = ledger.getParent();
        StorageFiles.createDirectories(parent);
        // One random nonce ties the names together, for example rewards.json.players-N.staging,
        // rewards.json.players-N and rewards.json.archive-N.
        String nonce = UUID.randomUUID().toString();
        String finalName = ledger.getFileName() + ".players-" + nonce;
        Path staging = parent.resolve(finalName + ".staging");
        Path finalDirectory = parent.resolve(finalName);
        Path backup = existed ? parent.resolve(ledger.getFileName() + ".archive-" + nonce) : null;
        Path lock = ledger.resolveSibling(ledger.getFileName() + ".maintenance");
        boolean locked = false; // only remove the marker this run created
        try {
            // CREATE_NEW fails if a marker already exists, leaving locked false so another run's
            // marker is never deleted here.
            StorageFiles.writeString(lock, "Offline rewards migration; directory=" + finalName, StandardOpenOption.CREATE_NEW);
            // The marker is made durable before any shard exists.
            locked = true; forceFile(lock); forceDirectory(parent);
            StorageFiles.createDirectory(staging);
            for (Map.Entry<UUID, JsonArray> entry : owners.entrySet()) {
                JsonObject owner = new JsonObject();
                owner.addProperty("schemaVersion", 2);
                owner.add("claims", entry.getValue());
                Path shard = staging.resolve(entry.getKey() + ".json");
                RewardFiles.write(shard, owner);
                var verified = RewardJournal.open(shard);
                // Each shard is reopened and must report exactly the claims the source journal
                // gives for that player, otherwise the run aborts before the ledger is touched.
                if (!verified.allForMaintenance().equals(journal.forPlayer(entry.getKey())))
                    throw new IOException("Owner receipt verification failed");
            }
            forceDirectory(staging);
            if (existed) {
                // Re-reading just before archiving catches a writer that changed the ledger while
                // shards were being written.
                if (!Arrays.equals(source, StorageFiles.readAllBytes(ledger))) throw new IOException("Ledger changed; server must be offline");
                StorageFiles.write(backup, source, StandardOpenOption.CREATE_NEW);
                forceFile(backup);
                if (!Arrays.equals(source, StorageFiles.readAllBytes(backup))) throw new IOException("Backup verification failed");
            } else if (StorageFiles.exists(ledger)) throw new IOException("Ledger appeared; server must be offline");
            forceDirectory(parent);
            fault.at(Point.SHARDS_PREPARED);
            // Until this rename succeeds, only staging and archive files exist beside an untouched
            // ledger.
            StorageFiles.move(staging, finalDirectory, StandardCopyOption.ATOMIC_MOVE);
            forceDirectory(parent);
            JsonObject manifest = new JsonObject();
            manifest.addProperty("schemaVersion", 3);
            manifest.addProperty("layout", "per-player-v1");
            manifest.addProperty("directory", finalName);
            // 32 falls within the 1 to 64 range ShardedRewardJournal accepts.
            manifest.addProperty("cacheLimit", 32);
            RewardFiles.write(ledger, manifest);
            fault.at(Point.MANIFEST_COMMITTED);
        } finally { if (locked) { StorageFiles.deleteIfExists(lock); forceDirectory(parent); } }
        return new Result(owners.size(), claims.size(), finalDirectory, backup);
    }

    private static void forceFile(Path path) throws IOException {
        try (FileChannel file = StorageFiles.channel(path, StandardOpenOption.WRITE)) { file.force(true); }
    }

    private static void forceDirectory(Path path) throws IOException {
        // Directory forcing is skipped when os.name contains windows; elsewhere a READ channel on
        // the directory is forced so entries created or renamed in it are durable.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) return;
        try (FileChannel directory = StorageFiles.channel(path, StandardOpenOption.READ)) { directory.force(true); }
    }
    /**
     * archive is null when no ledger existed.
     */
    public record Result(int players, int claims, Path directory, Path archive) {}
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 2 || !arguments[0].equals("migrate-offline"))
            throw new IllegalArgumentException("Usage: migrate-offline <rewards.json>; stop server and disable restart first");
        Result result = migrateOffline(Path.of(arguments[1]));
        JsonObject report = new JsonObject(); report.addProperty("players", result.players()); report.addProperty("claims", result.claims());
        // A null archive is reported as an empty string.
        report.addProperty("directory", result.directory().toString()); report.addProperty("archive", result.archive() == null ? "" : result.archive().toString());
        System.out.println(report);
    }
}
