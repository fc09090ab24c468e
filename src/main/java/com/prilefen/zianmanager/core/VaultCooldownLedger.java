/*
 * Keeps, for each vault block position, a map from player to cooldown deadline in milliseconds,
 * stored as one JSON file per vault and cached in memory after the first read. Every public method
 * is synchronized and goes through load, which validates the file. Updates build a new map, write
 * it through the Writer, and only then replace the cached document. Any read or write failure
 * latches healthy to false, after which every load throws on this instance. reserve records the
 * prior deadline in its Reservation so rollback can restore it.
 */
package com.prilefen.zianmanager.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Registro persistente de enfriamientos por bóveda y jugador. */
public final class VaultCooldownLedger {
    public record Vault(String dimension, int x, int y, int z) {
        public Vault {
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid dimension");
        }

        /**
         * Names the file by a name-based UUID of "dimension:x:y:z", so the same position always
         * maps to the same file and equal coordinates in different dimensions are kept apart.
         */
        String filename() {
            return UUID.nameUUIDFromBytes((dimension + ":" + x + ":" + y + ":" + z)
                    .getBytes(StandardCharsets.UTF_8)) + ".json";
        }
    }
    public record Document(int schema, Vault vault, Map<UUID, Long> deadlines) {}
    public record Reservation(Vault vault, UUID player, Long previous, long deadline) {}

    @FunctionalInterface public interface Writer { void write(Path file, Document document) throws IOException; }

    private final Path directory;
    private final Writer writer;
    private final Map<Vault, Document> cache = new HashMap<>();
    private boolean healthy = true;

    public VaultCooldownLedger(Path directory) {
        this(directory, AtomicJson::write);
    }

    public VaultCooldownLedger(Path directory, Writer writer) {
        this.directory = directory; this.writer = writer;
    }

    private Document load(Vault vault) throws IOException {
        if (!healthy) throw new IOException("Vault ledger requires review");
        try {
            Document document = cache.get(vault);
            if (document == null) {
                // A fresh schema-1 document with an empty map is passed as the fallback. Whatever
                // comes back is then checked for schema 1, a matching vault, and non-null,
                // non-negative entries.
                document = AtomicJson.read(directory.resolve(vault.filename()), Document.class,
                        new Document(1, vault, new HashMap<>()));
                if (document == null || document.schema() != 1 || !vault.equals(document.vault())
                        || document.deadlines() == null || document.deadlines().entrySet().stream()
                        .anyMatch(entry -> entry.getKey() == null || entry.getValue() == null || entry.getValue() < 0))
                    throw new IOException("Invalid vault ledger");
                cache.put(vault, document);
            }
            return document;
        } catch (IOException | RuntimeException failure) {
            healthy = false; throw new IOException("Vault ledger unavailable; openings blocked", failure);
        }
    }

    public synchronized long remaining(Vault vault, UUID player, long now) throws IOException {
        Long deadline = load(vault).deadlines().get(player);
        // now is clamped to zero. For example, deadline 5,000 and now 3,000 give 2,000, and a
        // deadline already passed gives 0.
        return deadline == null ? 0 : Math.max(0, deadline - Math.max(0, now));
    }

    public synchronized boolean known(Vault vault, UUID player) throws IOException {
        return load(vault).deadlines().containsKey(player);
    }

    public synchronized void adjust(Vault vault, UUID player, long now, long duration) throws IOException {
        // The upper bound 30L * 24 * 60 * 60 * 1000 is 2,592,000,000 ms, thirty days. Unlike
        // reserve, a zero duration is allowed here, and any existing deadline is overwritten.
        if (now < 0 || duration < 0 || duration > 30L * 24 * 60 * 60 * 1000) throw new IllegalArgumentException("Invalid vault cooldown");
        long deadline = Math.addExact(now, duration);
        HashMap<UUID, Long> next = new HashMap<>(load(vault).deadlines());
        next.put(Objects.requireNonNull(player), deadline);
        save(new Document(1, vault, next));
    }

    public synchronized Set<UUID> expired(Vault vault, Set<UUID> rewarded, long now) throws IOException {
        Map<UUID, Long> deadlines = load(vault).deadlines();
        HashSet<UUID> result = new HashSet<>();
        for (UUID player : rewarded) {
            Long deadline = deadlines.get(player);
            // A deadline equal to now counts as expired. Rewarded players with no entry are never
            // returned.
            if (deadline != null && deadline <= now) result.add(player);
        }
        return result;
    }

    public synchronized Reservation reserve(Vault vault, UUID player, long now, long duration) throws IOException {
        if (now < 0 || duration < 1_000 || duration > 30L * 24 * 60 * 60 * 1000) throw new IllegalArgumentException("Invalid vault cooldown");
        Document current = load(vault); Long previous = current.deadlines().get(player);
        // A deadline exactly equal to now does not block a new reservation.
        if (previous != null && previous > now) throw new IllegalStateException("Vault cooldown active");
        long deadline = Math.addExact(now, duration);
        HashMap<UUID, Long> next = new HashMap<>(current.deadlines()); next.put(player, deadline);
        save(new Document(1, vault, next)); return new Reservation(vault, player, previous, deadline);
    }

    public synchronized void rollback(Reservation reservation) throws IOException {
        Document current = load(reservation.vault());
        // Rollback succeeds only while the stored deadline is still the one this reservation
        // wrote, so a later reserve or adjust is not undone.
        if (!Objects.equals(current.deadlines().get(reservation.player()), reservation.deadline()))
            throw new IOException("Stale vault reservation");
        HashMap<UUID, Long> next = new HashMap<>(current.deadlines());
        if (reservation.previous() == null) next.remove(reservation.player());
        else next.put(reservation.player(), reservation.previous());
        save(new Document(1, reservation.vault(), next));
    }

    private void save(Document document) throws IOException {
        // The cache is updated only after the write returns, so a failed write leaves the cache on
        // the last saved document.
        try { writer.write(directory.resolve(document.vault().filename()), document); cache.put(document.vault(), document); }
        catch (IOException | RuntimeException failure) { healthy = false; throw new IOException("Vault reservation not confirmed; openings blocked", failure); }
    }

    public synchronized boolean healthy() { return healthy; }
}
