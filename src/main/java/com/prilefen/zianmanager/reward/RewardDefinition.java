package com.prilefen.zianmanager.reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A loot table: entries picked by weight (rolls times), or each entry on its own with its weight
 * as a real chance in percent when independent. An entry is an encoded item or an external table.
 */
public record RewardDefinition(String id, int rolls, boolean independent, List<Entry> entries, int cooldownMinutes) {
    public record Entry(String kind, String data, int min, int max, double weight) {
        public Entry {
            if (kind == null || !kind.matches("item|table") || data == null || data.isBlank() || data.length() > 32_768
                    || min < 1 || max < min || max > 6_400 || !(weight > 0) || weight > 1_000_000)
                throw new IllegalArgumentException("Entrada de botín inválida");
        }
    }

    public RewardDefinition {
        RewardIds.validId(id);
        entries = List.copyOf(entries == null ? List.of() : entries);
        if (rolls < 1 || rolls > 64 || entries.size() > 64 || cooldownMinutes < 0 || cooldownMinutes > 525_600
                || independent && entries.stream().anyMatch(entry -> entry.weight() > 100))
            throw new IllegalArgumentException("Tabla de botín inválida");
    }

    public RewardDefinition withCooldown(int minutes) {
        return new RewardDefinition(id, rolls, independent, entries, minutes);
    }

    /** Rolls the parts of a new claim; all of them start pending. */
    public List<RewardClaim.Part> roll(Random random) {
        ArrayList<RewardClaim.Part> parts = new ArrayList<>();
        double total = entries.stream().mapToDouble(Entry::weight).sum();
        for (int i = 0; i < rolls && !entries.isEmpty(); i++) {
            if (independent) {
                for (Entry entry : entries) if (random.nextDouble() * 100 < entry.weight()) parts.add(part(entry, random));
                continue;
            }
            double pick = random.nextDouble() * total;
            for (Entry entry : entries) {
                pick -= entry.weight();
                if (pick < 0) { parts.add(part(entry, random)); break; }
            }
        }
        return parts;
    }

    private static RewardClaim.Part part(Entry entry, Random random) {
        return new RewardClaim.Part(entry.kind(), entry.data(), entry.min() + random.nextInt(entry.max() - entry.min() + 1),
                RewardClaim.Phase.PENDING, "");
    }
}
