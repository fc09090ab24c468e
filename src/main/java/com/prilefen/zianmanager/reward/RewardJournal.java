/*
 * Keeps every reward claim of one world in a single JSON file and all of it in memory, and opens
 * the sharded variant when the file is a version-3 manifest. Lookups by id and by player and
 * source combine live claims with retired ones rebuilt from storage receipts, so cooldowns and
 * cycle numbers carry on after retirement. Reserving rolls a definition and appends a claim whose
 * cycle is one past the latest. Marking a part and admin resolution each rebuild one claim through
 * withPart. Every mutator is synchronized and goes through save, which writes the file before
 * swapping the in-memory list, so a failed write leaves memory as it was.
 */
package com.prilefen.zianmanager.reward;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Single-file reward journal ({"schemaVersion":2,"claims":[...]}). Claims retired by the offline
 * retention live on as receipts in the storage index and are served as complete, retired claims.
 * Every change writes the file first and only then replaces the claims in memory.
 */
public class RewardJournal {
    /** Keeps a player's claims loaded until closed. */
    @FunctionalInterface public interface OwnerLease extends AutoCloseable { @Override void close(); }

    /**
     * One shared generator rolls every reservation; the synchronized reserveAt is the only caller
     * shown.
     */
    private static final Random RANDOM = new Random();
    private final Path path;
    /**
     * Live claims as last written to disk; each change replaces the list rather than mutating it.
     */
    private List<RewardClaim> claims = List.of();
    /**
     * Retired claims rebuilt from storage receipts at open. They have no parts and are never
     * written back by save.
     */
    private List<RewardClaim> retired = List.of();

    RewardJournal(Path path) { this.path = path; }

    /** The journal at this path; a version-3 manifest opens the per-player shards behind it. */
    public static RewardJournal open(Path path) throws IOException {
        // A missing file opens as an empty journal, and the first save creates it.
        if (!StorageFiles.exists(path)) return new RewardJournal(path);
        JsonObject root = RewardFiles.read(path, 16_777_216L).getAsJsonObject();
        // intValueExact throws ArithmeticException for a fractional or out-of-range version rather
        // than rounding it.
        int version = root.get("schemaVersion").getAsBigDecimal().intValueExact();
        if (version == 3) return new ShardedRewardJournal(path, root);
        if ((version != 1 && version != 2) || !root.has("claims")) throw new IOException("Unsupported rewards journal version");
        RewardJournal journal = new RewardJournal(path);
        ArrayList<RewardClaim> loaded = new ArrayList<>();
        try {
            // Any runtime failure while turning an element into a claim becomes an IOException,
            // and the file on disk is left untouched.
            for (JsonElement element : root.getAsJsonArray("claims")) loaded.add(RewardFiles.GSON.fromJson(element, RewardClaim.class));
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid reward claim; original preserved", invalid);
        }
        // Two claims sharing an id would make lookups by id ambiguous, so a file containing
        // duplicates is refused outright.
        if (loaded.stream().map(RewardClaim::id).distinct().count() != loaded.size()) throw new IOException("Duplicate reward claim");
        journal.claims = List.copyOf(loaded);
        // Receipts become claims with an empty part list, so complete() is true and review() is
        // false for every retired claim.
        journal.retired = StorageFiles.retiredRewards(path).stream().map(receipt -> new RewardClaim(receipt.id(), receipt.player(),
                receipt.trainer(), receipt.created(), List.of(), receipt.cycle(), receipt.cooldownMinutes(), receipt.battle(), true)).toList();
        return journal;
    }

    /**
     * In this single-file journal the returned lease does nothing on close; all claims are already
     * in memory.
     */
    public synchronized OwnerLease usePlayer(UUID player) { return () -> { }; }

    synchronized void ensureHealthy() throws IOException { }

    public synchronized RewardClaim get(UUID player, UUID claim) {
        RewardClaim found = get(claim);
        // A claim owned by another player comes back as null, the same as a missing one.
        return found != null && found.player().equals(player) ? found : null;
    }

    public synchronized RewardClaim get(UUID claim) {
        // Live claims are searched before retired ones.
        for (List<RewardClaim> list : List.of(claims, retired))
            for (RewardClaim found : list) if (found.id().equals(claim)) return found;
        return null;
    }

    public synchronized List<RewardClaim> forPlayer(UUID player) {
        // Only live claims are listed; retired ones are reachable only through get and latest.
        return claims.stream().filter(claim -> claim.player().equals(player)).toList();
    }

    public synchronized RewardClaim latest(UUID player, String trainer) {
        // Taking the highest cycle across live and retired claims keeps numbering continuous. For
        // example, with one retired claim at cycle 4 and no live claims, the next reservation gets
        // cycle 5.
        return java.util.stream.Stream.concat(claims.stream(), retired.stream())
                .filter(claim -> claim.player().equals(player) && claim.trainer().equals(trainer))
                .max(Comparator.comparingLong(RewardClaim::cycle)).orElse(null);
    }

    /** Milliseconds until the source can reward the player again. */
    public synchronized long remaining(UUID player, String trainer, RewardDefinition definition, long now) {
        RewardClaim last = latest(player, trainer);
        // The cooldown comes from the definition passed in, not from the stored claim. For
        // example, created 1,000,000 with a 10-minute cooldown (600,000 ms) and now 1,300,000
        // leaves 300,000 ms.
        return last == null ? 0 : Math.max(0, last.created() + definition.cooldownMinutes() * 60_000L - now);
    }

    public boolean reserve(UUID player, String trainer, RewardDefinition definition) throws IOException {
        return reserveAt(player, trainer, definition, System.currentTimeMillis(), null);
    }

    public boolean reserveAt(UUID player, String trainer, RewardDefinition definition, long now, UUID battle) throws IOException {
        return reserveAt(player, trainer, definition, now, battle, false);
    }

    /** Rolls and records a new claim unless the cooldown runs; an empty roll is kept only when asked. */
    public synchronized boolean reserveAt(UUID player, String trainer, RewardDefinition definition, long now, UUID battle,
                                          boolean recordEmpty) throws IOException {
        ensureHealthy();
        // While the cooldown runs, nothing is rolled and false is returned.
        if (remaining(player, trainer, definition, now) > 0) return false;
        List<RewardClaim.Part> parts = definition.roll(RANDOM);
        // An empty roll normally records nothing, so the player's cooldown does not start.
        if (parts.isEmpty() && !recordEmpty) return false;
        RewardClaim last = latest(player, trainer);
        ArrayList<RewardClaim> next = new ArrayList<>(claims);
        next.add(new RewardClaim(UUID.randomUUID(), player, trainer, now, parts, last == null ? 1 : last.cycle() + 1,
                definition.cooldownMinutes(), battle, false));
        save(next);
        return true;
    }

    public synchronized void phase(UUID claim, int index, RewardClaim.Phase phase, String detail) throws IOException {
        ensureHealthy();
        // Only live claims can be changed; a retired or unknown id throws
        // IllegalArgumentException. The new phase is set without checking the part's current one.
        replace(claimOf(claim).withPart(index, phase, detail));
    }

    /** An admin settles a part left in review: delivered, cancelled, or retry (pending again). */
    public synchronized void resolve(UUID player, UUID claim, int index, UUID admin, String decision, String evidence) throws IOException {
        ensureHealthy();
        RewardClaim found = get(player, claim);
        // Resolution needs a live claim of this player whose part at a valid index is in REVIEW.
        // Every other case gets the same message.
        if (found == null || found.retired() || index < 0 || index >= found.parts().size()
                || found.parts().get(index).phase() != RewardClaim.Phase.REVIEW)
            throw new IllegalArgumentException("Esta parte no está en revisión");
        RewardClaim.Phase phase = switch (decision) {
            case "delivered" -> RewardClaim.Phase.DELIVERED;
            case "cancelled" -> RewardClaim.Phase.CANCELLED;
            case "retry" -> RewardClaim.Phase.PENDING;
            default -> throw new IllegalArgumentException("Decisión inválida");
        };
        if (evidence == null || evidence.isBlank() || evidence.length() > 256) throw new IllegalArgumentException("Indica la evidencia (1–256)");
        // The decision, admin and evidence are stored as the part's detail, for example "retry por
        // <admin uuid>: <evidence>"; retry puts the part back to PENDING so it can be handed over
        // again.
        replace(found.withPart(index, phase, decision + " por " + admin + ": " + evidence));
    }

    /**
     * Returns the unmodifiable live list itself, without receipts.
     */
    synchronized List<RewardClaim> allForMaintenance() { return claims; }

    private RewardClaim claimOf(UUID id) {
        return claims.stream().filter(claim -> claim.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Premio inexistente"));
    }

    private void replace(RewardClaim updated) throws IOException {
        // Claim order is kept and only the entry with the matching id is swapped.
        save(claims.stream().map(claim -> claim.id().equals(updated.id()) ? updated : claim).toList());
    }

    private void save(List<RewardClaim> next) throws IOException {
        JsonObject root = new JsonObject();
        // Always written as version 2, including for a file that was opened as version 1.
        root.addProperty("schemaVersion", 2);
        JsonArray array = new JsonArray();
        for (RewardClaim claim : next) array.add(RewardFiles.GSON.toJsonTree(claim));
        root.add("claims", array);
        RewardFiles.write(path, root);
        // Memory changes only after RewardFiles.write returns, so a failed write leaves the
        // previous claims in place.
        claims = List.copyOf(next);
    }
}
