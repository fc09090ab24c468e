package com.prilefen.zianmanager.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * encounters.json: the run of each zone. readyAt is when the zone may start again (IDLE), or
 * when the next wave comes (PAUSE). A change is written before it replaces the run in memory.
 */
public final class EncounterLedger {
    public enum Phase { IDLE, WAVE, PAUSE, CANCELLED }

    /** wave counts the waves already spawned; mobs are the living ones of the current wave. */
    public record Run(String zone, Phase phase, int wave, long readyAt, UUID battle, List<UUID> participants, List<UUID> mobs) {
        public Run {
            Definitions.id(zone);
            participants = List.copyOf(participants == null ? List.of() : participants);
            mobs = List.copyOf(mobs == null ? List.of() : mobs);
            if (phase == null || wave < 0 || readyAt < 0 || participants.size() > 256 || mobs.size() > 64)
                throw new IllegalArgumentException("Encuentro inválido");
        }

        public Run withPhase(Phase next) { return new Run(zone, next, wave, readyAt, battle, participants, mobs); }

        public Run withReadyAt(long next) { return new Run(zone, phase, wave, next, battle, participants, mobs); }

        public static Run idle(String zone, long readyAt) {
            return new Run(zone, Phase.IDLE, 0, readyAt, null, List.of(), List.of());
        }
    }

    private record Data(int schema, Map<String, Run> runs) {
        Data {
            if (schema != 1 || runs == null) throw new IllegalArgumentException("Registro de encuentros inválido");
            runs.forEach((key, run) -> { if (!key.equals(run.zone())) throw new IllegalArgumentException("ID incorrecto"); });
            runs = Map.copyOf(runs);
        }
    }

    private final Path path;
    private Data data;

    public EncounterLedger(Path path) throws IOException {
        this.path = path;
        data = AtomicJson.read(path, Data.class, new Data(1, Map.of()));
        if (data == null) throw new IOException("Encuentros vacíos; archivo conservado");
    }

    /** A zone that never ran is idle and ready. */
    public synchronized Run get(String zone) {
        return data.runs().getOrDefault(zone, Run.idle(zone, 0));
    }

    public synchronized void put(Run run) throws IOException {
        var runs = new LinkedHashMap<>(data.runs());
        runs.put(run.zone(), run);
        Data next = new Data(1, runs);
        AtomicJson.write(path, next);
        data = next;
    }
}
