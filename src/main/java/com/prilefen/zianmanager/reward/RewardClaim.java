package com.prilefen.zianmanager.reward;

import java.util.List;
import java.util.UUID;

/**
 * One reward reserved for a player from one source (trainer). A part in REVIEW was being handed
 * over when its outcome was lost, so it is never handed over again without an admin.
 */
public record RewardClaim(UUID id, UUID player, String trainer, long created, List<Part> parts,
                          long cycle, int cooldownMinutes, UUID battle, boolean retired) {
    public enum Phase { PENDING, REVIEW, DELIVERED, CANCELLED }

    public record Part(String kind, String data, int amount, Phase phase, String detail) {
        public Part {
            if (kind == null || !kind.matches("item|table") || data == null || data.isBlank() || data.length() > 32_768
                    || amount < 1 || amount > 6_400 || phase == null)
                throw new IllegalArgumentException("Parte de premio inválida");
            detail = detail == null ? "" : detail;
        }

        Part with(Phase next, String note) { return new Part(kind, data, amount, next, note); }
    }

    public RewardClaim {
        if (id == null || player == null || trainer == null || trainer.isBlank() || trainer.length() > 160
                || created < 0 || cycle < 1 || cooldownMinutes < 0 || cooldownMinutes > 525_600)
            throw new IllegalArgumentException("Premio inválido");
        parts = List.copyOf(parts == null ? List.of() : parts);
    }

    /** Every part delivered or cancelled. */
    public boolean complete() {
        return parts.stream().allMatch(part -> part.phase() == Phase.DELIVERED || part.phase() == Phase.CANCELLED);
    }

    public boolean review() {
        return parts.stream().anyMatch(part -> part.phase() == Phase.REVIEW);
    }

    RewardClaim withPart(int index, Phase phase, String detail) {
        var next = new java.util.ArrayList<>(parts);
        next.set(index, parts.get(index).with(phase, detail));
        return new RewardClaim(id, player, trainer, created, next, cycle, cooldownMinutes, battle, retired);
    }
}
