/*
 * Runs offline against a world folder to move old, completed reward claims out of per-player
 * ledgers into gzip archives. It then deletes expired archives whose claims are confirmed retired
 * in the ledgers. It reads the retention policy from storage.properties and holds the world's
 * session.lock for the whole run. It makes two passes over StorageFiles.documents: the first
 * selects claims and, in apply mode, archives and retires them; the second checks archives and, in
 * apply mode, deletes them. Preview mode runs the same selection and the second pass's checks but
 * writes and deletes nothing.
 */
package com.prilefen.zianmanager.reward;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Offline CLI. Stop the server before running it. */
public final class RewardRetention {
    public record Result(long eligible, long protectedPending, boolean applied) {}

    public static Result cleanupOffline(Path input, boolean apply) throws Exception {
        Path world = input.toAbsolutePath().normalize();
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(world.resolve("zian-storage/storage.properties")))
        { properties.load(reader); }
        if (!"sqlite-v1".equals(properties.getProperty("manager"))) throw new IOException("SQLite not enabled");
        // Keys prefixed with "manager." take precedence, then the bare key, then the defaults of
        // 90 and 30 days.
        int historyDays = Integer.parseInt(properties.getProperty("manager.history-days", properties.getProperty("history-days", "90")));
        int inactiveDays = Integer.parseInt(properties.getProperty("manager.inactive-days", properties.getProperty("inactive-days", "30")));
        if (historyDays < 7 || historyDays > 3_650 || inactiveDays < 1 || inactiveDays > 3_650)
            throw new IOException("Invalid retention policy");
        long now = System.currentTimeMillis();
        // The long factor keeps the product from overflowing int: the 3,650-day maximum gives
        // 315,360,000,000 ms. With 90 days the cutoff lies 7,776,000,000 ms before now.
        long oldCutoff = now - historyDays * 86_400_000L;
        long inactiveCutoff = now - inactiveDays * 86_400_000L;
        long eligible = 0, pending = 0;
        try (FileChannel channel = FileChannel.open(world.resolve("session.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // tryLock returns null when another process holds the lock, and the run then stops
            // before touching any ledger.
            FileLock lock = channel.tryLock(); if (lock == null) throw new IOException("Stop Minecraft before cleanup");
            try (lock) {
                for (Path ledger : StorageFiles.documents(world)) {
                    // Separators are normalised to slashes so that the pattern, which admits only
                    // claims ledgers one directory below data/zianmanager, matches on any
                    // platform.
                    String relative = world.relativize(ledger).toString().replace('\\', '/');
                    if (!relative.matches("data/zianmanager/claims\\.json\\.players-[0-9a-f-]{36}/" +
                            "[0-9a-f-]{36}\\.json")) continue;
                    JsonObject document = JsonParser.parseString(StorageFiles.readString(ledger)).getAsJsonObject();
                    // Documents with any other top-level keys or schema version are left alone.
                    if (!document.keySet().equals(Set.of("schemaVersion", "claims")) || document.get("schemaVersion").getAsInt() != 2) continue;
                    RewardJournal.open(ledger);
                    ArrayList<StorageFiles.RewardReceipt> retired = new ArrayList<>();
                    HashSet<UUID> retiredIds = new HashSet<>(); JsonArray archivedClaims = new JsonArray();
                    for (JsonElement element : document.getAsJsonArray("claims")) {
                        JsonObject object = element.getAsJsonObject();
                        RewardClaim claim = RewardFiles.GSON.fromJson(object, RewardClaim.class);
                        // Incomplete claims are never retired; they only raise the pending count.
                        if (!claim.complete()) { pending++; continue; }
                        // A complete claim is kept if any of these holds: it is newer than the
                        // history cutoff, its player is not known inactive since the inactive
                        // cutoff, or it has fields outside the listed set.
                        if ((claim.created() >= oldCutoff || !StorageFiles.knownInactive(ledger, claim.player(), inactiveCutoff))
                                || !Set.of("id", "player", "trainer", "created", "parts", "cycle", "cooldownMinutes", "battle", "retired")
                                .containsAll(object.keySet())) continue;
                        // Every part must have exactly these five keys. A single part with any
                        // other shape keeps the whole claim.
                        boolean currentParts = true; for (JsonElement part : object.getAsJsonArray("parts"))
                            currentParts &= part.getAsJsonObject().keySet()
                                    .equals(Set.of("kind", "data", "amount", "phase", "detail"));
                        if (!currentParts) continue; retired.add(new StorageFiles.RewardReceipt(claim.id(),
                                claim.player(), claim.trainer(), claim.cycle(), claim.created(),
                                claim.cooldownMinutes(), claim.battle())); retiredIds.add(claim.id()); archivedClaims.add(element);
                    }
                    eligible += retired.size();
                    // Writing happens only in apply mode and only for ledgers that have something
                    // to retire.
                    if (apply && !retired.isEmpty()) {
                        JsonArray remaining = new JsonArray(); for (JsonElement element : document.getAsJsonArray("claims"))
                            if (!retiredIds.contains(UUID.fromString(element.getAsJsonObject().get("id").getAsString()))) remaining.add(element);
                        document.add("claims", remaining);
                        JsonObject archive = new JsonObject(); archive.addProperty("schema", 1);
                        archive.addProperty("scope", relative); archive.add("retired", archivedClaims);
                        // The archive gets a random UUID name and is created with CREATE_NEW
                        // beside its ledger. An existing file is never overwritten, and the second
                        // pass can match the archive by name and directory.
                        Path path = ledger.getParent().resolve("reward-history.archive-" + UUID.randomUUID() + ".json.gz");
                        try (GZIPOutputStream output = new GZIPOutputStream(StorageFiles
                                .newOutputStream(path, StandardOpenOption.CREATE_NEW)))
                        { output.write(RewardFiles.GSON.toJson(archive).getBytes(StandardCharsets.UTF_8)); }
                        // The archive is read back and compared structurally before the ledger
                        // changes. Claims therefore leave the ledger only once a readable copy
                        // exists.
                        if (!readArchive(path).equals(archive)) throw new IOException("Reward archive verification failed");
                        StorageFiles.retireRewards(ledger, retired, RewardFiles.GSON.toJson(document)
                                .getBytes(StandardCharsets.UTF_8)); RewardJournal verified =
                                RewardJournal.open(ledger); for (StorageFiles.RewardReceipt receipt : retired) {
                            // After the rewrite, each retired claim must still be found in the
                            // reopened journal, marked both retired and complete.
                            RewardClaim minimal = verified.get(receipt.player(), receipt.id());
                            if (minimal == null || !minimal.retired() || !minimal.complete())
                                throw new IOException("Retired receipt verification failed");
                        }
                    }
                }
                for (Path archive : StorageFiles.documents(world)) {
                    // Only archives last modified before the history cutoff are considered; newer
                    // ones are skipped.
                    if (!archive.getFileName().toString().matches("reward-history\\.archive-[0-9a-f-]{36}\\.json\\.gz")
                            || StorageFiles.modifiedMillis(archive) >= oldCutoff) continue;
                    JsonObject document = readArchive(archive);
                    if (!document.keySet().equals(Set.of("schema", "scope", "retired"))
                            || document.get("schema").getAsInt() != 1) throw new IOException("Unknown reward archive format");
                    Path ledger = world.resolve(document.get("scope").getAsString()).normalize();
                    // The scope must resolve inside the world and name a file in the archive's own
                    // directory, matching where the first pass places archives.
                    if (!ledger.startsWith(world) || !ledger.getParent().equals(archive.getParent()))
                        throw new IOException("Reward archive scope mismatch");
                    for (JsonElement element : document.getAsJsonArray("retired")) {
                        RewardClaim claim = RewardFiles.GSON.fromJson(element, RewardClaim.class);
                        StorageFiles.RewardReceipt expected = new StorageFiles.RewardReceipt(claim.id(),
                                claim.player(), claim.trainer(), claim.cycle(), claim.created(),
                                claim.cooldownMinutes(), claim.battle());
                        // A claim that is incomplete, or whose stored receipt differs, throws.
                        // That ends the whole run and leaves this archive and all later ones in
                        // place.
                        if (!claim.complete() || !expected.equals(StorageFiles.retiredReward(ledger,
                                claim.player(), claim.trainer(), claim.id())))
                            throw new IOException("Archive receipt missing or different; preserving audit history");
                    }
                    if (apply) StorageFiles.delete(archive);
                }
            } finally { StorageFiles.closeAll(); }
        }
        return new Result(eligible, pending, apply);
    }

    private static JsonObject readArchive(Path path) throws IOException {
        try (GZIPInputStream input = new GZIPInputStream(StorageFiles.newInputStream(path))) {
            // Reading one byte past 16 MiB (16,777,216 bytes) detects oversized content without
            // inflating the whole stream.
            byte[] bytes = input.readNBytes(16 * 1024 * 1024 + 1);
            if (bytes.length > 16 * 1024 * 1024) throw new IOException("Reward audit archive too large");
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !Set.of("preview", "apply").contains(args[0]))
            throw new IllegalArgumentException("Usage: preview|apply <world>; stop server first");
        // The first argument picks preview or apply, and the second is the world folder. The
        // Result record is printed in its default string form.
        System.out.println(cleanupOffline(Path.of(args[1]), args[0].equals("apply")));
    }
}
