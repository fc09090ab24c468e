package com.prilefen.zianmanager.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Keys charged per claim, so a claim's key is taken once. The file is either a single ledger
 * (schema 1) or a manifest of per-player shards served through KeyShards.
 */
public final class KeyLedger {
    public record Cost(UUID player, long taken) {
        public Cost {
            if (player == null || taken < 0) throw new IllegalArgumentException("Cobro de llave inválido");
        }
    }

    public record Data(int schema, Map<UUID, Cost> costs) {
        public Data {
            if (schema != 1 || costs == null || costs.entrySet().stream().anyMatch(e -> e.getKey() == null || e.getValue() == null))
                throw new IllegalArgumentException("Registro de llaves inválido");
            costs = Collections.unmodifiableMap(new LinkedHashMap<>(costs));
        }
    }

    /** Takes the key from the player; runs only after the cost is recorded. */
    @FunctionalInterface public interface Port { void take() throws Exception; }

    private final Path file;
    private final KeyShards shards;
    private Data data;

    public KeyLedger(Path file) throws IOException {
        this.file = file;
        JsonObject root = AtomicJson.read(file, JsonObject.class, null);
        if (root != null && root.has("layout")) {
            shards = new KeyShards(file, root);
            data = null;
        } else {
            shards = null;
            try {
                data = root == null ? new Data(1, Map.of()) : AtomicJson.GSON.fromJson(root, Data.class);
            } catch (RuntimeException invalid) {
                throw new IOException("Registro de llaves inválido; archivo conservado", invalid);
            }
        }
    }

    /** All costs of a single-file ledger; a sharded ledger is read per player. */
    public synchronized Map<UUID, Cost> snapshot() {
        if (shards != null) throw new IllegalStateException("Las llaves por jugador se leen por jugador");
        return data.costs();
    }

    public synchronized Cost get(UUID claim) {
        return shards != null ? shards.getLoaded(claim) : data.costs().get(claim);
    }

    /** Records the claim's cost, then takes the key; a claim already charged takes nothing. */
    public synchronized void take(UUID claim, UUID player, Port port) throws Exception {
        Objects.requireNonNull(player);
        if (shards != null) { shards.take(claim, player, port); return; }
        Cost existing = data.costs().get(claim);
        if (existing != null) {
            if (!existing.player().equals(player)) throw new IllegalArgumentException("La llave pertenece a otro jugador");
            return;
        }
        Data before = data;
        LinkedHashMap<UUID, Cost> next = new LinkedHashMap<>(before.costs());
        next.put(claim, new Cost(player, System.currentTimeMillis()));
        Data updated = new Data(1, next);
        AtomicJson.write(file, updated);
        data = updated;
        try {
            port.take();
        } catch (Exception failure) {
            // The key stayed with the player, so the cost is withdrawn; if that write fails the
            // claim stays charged and no second key is taken.
            AtomicJson.write(file, before);
            data = before;
            throw failure;
        }
    }
}
