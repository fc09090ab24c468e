/*
 * Holds the validated, immutable form of per-NPC trade offers and converts stored JSON into it.
 * Offer and Data enforce their limits in their constructors, so any instance built through them
 * meets the size and blank checks. decode reads schema 2 directly through Gson. It rebuilds schema
 * 1 rows offer by offer before wrapping them in a schema 2 Data.
 */
package com.prilefen.zianmanager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Persisted NPC trade schema v2; v1 remains readable. */
public final class NpcTradeData {
    private NpcTradeData() {}

    /**
     * Each side holds 1 to 4 non-blank strings of at most 32,768 characters, stored as
     * unmodifiable copies.
     */
    public record Offer(List<String> payments, List<String> results) {
        public Offer {
            payments = validateSide(payments); results = validateSide(results);
        }

        // An empty optional payment becomes one payment.
        public Offer(String payment, String extra, String result) {
            this(legacyPayments(payment, extra), Collections.singletonList(result));
        }

        /**
         * Example: ("a", "", "b") yields payments [a]. An extra of " " is kept as a second
         * payment, and validateSide then rejects it as blank.
         */
        private static List<String> legacyPayments(String first, String second) {
            if (first == null || first.isBlank() || second == null) throw new IllegalArgumentException("Pago inválido");
            return second.isEmpty() ? List.of(first) : List.of(first, second);
        }

        private static List<String> validateSide(List<String> rows) {
            if (rows == null || rows.isEmpty() || rows.size() > 4 || rows.stream().anyMatch(s ->
                    s == null || s.isBlank() || s.length() > 32_768)) throw new IllegalArgumentException("Cada lado necesita entre 1 y 4 pilas válidas");
            return List.copyOf(rows);
        }
    }
    public record Data(int schema, Map<UUID, List<Offer>> npcs) {
        public Data { if (schema != 2 || npcs == null || npcs.size() > 4096) throw new IllegalArgumentException("Archivo de comercios inválido");
            LinkedHashMap<UUID, List<Offer>> copy = new LinkedHashMap<>();
            // Each NPC's list is copied with List.copyOf, so later changes to the caller's map or
            // lists do not reach this record. The LinkedHashMap keeps insertion order.
            npcs.forEach((id, offers) -> { if (id == null || offers == null || offers.size() > 64) throw new IllegalArgumentException("Máximo 64 ofertas por NPC"); copy.put(id, List.copyOf(offers)); });
            npcs = Collections.unmodifiableMap(copy);
        }
    }

    public static Data decode(JsonObject raw) {
        int schema = raw.get("schema").getAsInt();
        if (schema == 2) return AtomicJson.GSON.fromJson(raw, Data.class);
        if (schema != 1) throw new IllegalArgumentException("Formato de comercios desconocido");
        LinkedHashMap<UUID, List<Offer>> next = new LinkedHashMap<>();
        // Converts schema v1 rows into v2 offers.
        for (Map.Entry<String, JsonElement> entry : raw.getAsJsonObject("npcs").entrySet()) {
            ArrayList<Offer> rows = new ArrayList<>();
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                // Every v1 row must carry payment, extra and result as strings. The legacy Offer
                // constructor turns an empty extra into a single payment.
                rows.add(new Offer(row.get("payment").getAsString(), row.get("extra").getAsString(), row.get("result").getAsString()));
            }
            next.put(UUID.fromString(entry.getKey()), rows);
        }
        // Going through the Data constructor applies the 4096-NPC and 64-offer limits to converted
        // v1 data as well.
        return new Data(2, next);
    }
}
