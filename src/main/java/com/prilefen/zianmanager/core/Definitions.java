/*
 * Defines the validated records for zones, dialogue NPCs and loot chests, gathered in one Data
 * record, and the Store that keeps them in definitions.json. Every record checks its fields in its
 * compact constructor, so a value that breaks a rule cannot be built. The shared helpers id,
 * resource and text throw IllegalArgumentException or return their input unchanged, so they can be
 * chained or used as method references. Store copies a map, applies one change, builds a new Data
 * (which runs every check again), writes it, and only then swaps it into memory.
 */
package com.prilefen.zianmanager.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Shapes of the stored definitions and the checks their ids share. */
public final class Definitions {
    private Definitions() {}

    /**
     * Rejects NaN and infinite coordinates or yaw; any finite value, negative ones included, is
     * allowed.
     */
    public record Point(double x, double y, double z, float yaw) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw))
                throw new IllegalArgumentException("Posición inválida");
        }
    }

    /** Ids are 1 to 64 lowercase letters, digits, underscores or hyphens. */
    public static String id(String id) {
        // The whole string must match, so an empty id, an uppercase letter or a 65th character
        // fails; null fails before the pattern runs.
        if (id == null || !id.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException("ID inválido: usa a-z, 0-9, _ o -");
        return id;
    }

    /** A namespaced resource such as minecraft:overworld. */
    public static String resource(String value) {
        // Exactly one colon splits namespace and path, and only the path may hold slashes:
        // minecraft:overworld passes, while minecraft:a:b or any value over 256 characters fails.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Recurso inválido");
        return value;
    }

    /**
     * blank says whether a blank value is accepted; null always fails, and so does any ISO control
     * character, newline and tab included. Example: text("  ", 64, false) throws, text("", 128,
     * true) returns the empty string.
     */
    private static String text(String value, int max, boolean blank) {
        if (value == null || value.length() > max || !blank && value.isBlank() || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Texto inválido (máximo " + max + ")");
        return value;
    }

    /**
     * A zone of encounters: inclusive bounds around a fixed center, the team (1 to 3 entity ids)
     * that each wave repeats up to its ZonePopulation size, and the completion loot (a reward id
     * or empty).
     */
    public record ZoneSpec(String id, String name, String dimension, Point center, Point first, Point second,
                           List<String> team, int waves, int pauseSeconds, int respawnSeconds, boolean enabled,
                           String completionLoot) {
        public ZoneSpec {
            Definitions.id(id); text(name, 64, false); resource(dimension);
            // Null becomes an empty team; the copy is immutable, and List.copyOf throws on a null
            // member.
            team = List.copyOf(team == null ? List.of() : team);
            team.forEach(Definitions::resource);
            // Only an enabled zone needs a member, so a disabled zone may keep an empty team. Both
            // waits may be zero; the caps are one hour of pause (3,600 s) and seven days before
            // respawn (604,800 s).
            if (center == null || first == null || second == null || team.size() > 3 || enabled && team.isEmpty()
                    || waves < 1 || waves > 20 || pauseSeconds < 0 || pauseSeconds > 3_600
                    || respawnSeconds < 0 || respawnSeconds > 604_800)
                throw new IllegalArgumentException("Zona inválida: equipo de 1 a 3, oleadas 1–20, esperas en segundos");
            // Null loot throws here; an empty string means no completion reward, and any other
            // value must be a plain reward id without a namespace colon.
            text(completionLoot, 128, true);
            if (!completionLoot.isEmpty() && !completionLoot.matches("[a-z0-9_.-]{1,128}"))
                throw new IllegalArgumentException("ID de premio inválido");
        }

        /**
         * Bounds are block coordinates taken as inclusive, so the upper test adds one: with
         * first.x 10 and second.x 12, x 12.9 is inside and 13.0 is not. A point can match only
         * when first holds the lower value on each axis.
         */
        public boolean contains(String world, double x, double y, double z) {
            return dimension.equals(world) && x >= first.x() && x < second.x() + 1 && y >= first.y() && y < second.y() + 1
                    && z >= first.z() && z < second.z() + 1;
        }
    }

    public record Button(String id, String label, String command) {
        /**
         * The label must not be blank; the command may be empty.
         */
        public Button { Definitions.id(id); text(label, 32, false); text(command, 256, true); }
    }

    /**
     * A dialogue NPC: its text, skin, main button and command, a per-player wait between
     * commands, and extra buttons.
     */
    public record NpcSpec(UUID id, String dimension, Point position, String name, String dialogue, String skin,
                          String button, String command, int cooldownSeconds, List<Button> buttons) {
        /**
         * Builds an NPC with no extra buttons.
         */
        public NpcSpec(UUID id, String dimension, Point position, String name, String dialogue, String skin,
                       String button, String command, int cooldownSeconds) {
            this(id, dimension, position, name, dialogue, skin, button, command, cooldownSeconds, List.of());
        }

        public NpcSpec {
            // Dialogue and command may be empty; the name and the main button label may not be
            // blank.
            resource(dimension); text(name, 64, false); text(dialogue, 512, true); text(button, 32, false); text(command, 256, true);
            buttons = List.copyOf(buttons == null ? List.of() : buttons);
            // Up to four extra buttons, none of them with the id main; the cooldown runs from zero
            // to one day (86,400 s). The skin is only checked for null.
            if (id == null || position == null || skin == null || cooldownSeconds < 0 || cooldownSeconds > 86_400 || buttons.size() > 4
                    || buttons.stream().anyMatch(b -> b.id().equals("main")))
                throw new IllegalArgumentException("NPC inválido");
        }
    }

    /** A loot chest: its reward, cooldown, and the crate put back at start (empty block: none). */
    public record ChestSpec(UUID id, String dimension, int x, int y, int z, String reward, int cooldownMinutes,
                            String block, String facing) {
        /**
         * Defaults to no crate block and a north facing.
         */
        public ChestSpec(UUID id, String dimension, int x, int y, int z, String reward, int cooldownMinutes) {
            this(id, dimension, x, y, z, reward, cooldownMinutes, "", "north");
        }

        public ChestSpec {
            resource(dimension);
            // The reward is a plain id like a zone's loot. The cooldown reaches 525,600 minutes,
            // one 365-day year. The block is either empty or namespaced, and the facing must be
            // one of the four horizontal directions in lowercase.
            if (id == null || reward == null || !reward.matches("[a-z0-9_.-]{1,128}") || cooldownMinutes < 0 || cooldownMinutes > 525_600
                    || block == null || !block.isEmpty() && !block.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || facing == null || !facing.matches("north|south|east|west"))
                throw new IllegalArgumentException("Cofre inválido");
        }
    }

    public record Data(int schema, Map<String, ZoneSpec> zones, Map<UUID, NpcSpec> npcs, Map<UUID, ChestSpec> chests) {
        public Data {
            // The three maps together hold at most 4,096 entries.
            if (schema != 1 || zones == null || npcs == null || chests == null || zones.size() + npcs.size() + chests.size() > 4_096)
                throw new IllegalArgumentException("Definiciones inválidas");
            // Each key must equal the id inside its value, so a lookup by key finds a record
            // carrying that same id.
            zones.forEach((key, zone) -> { if (!key.equals(zone.id())) throw new IllegalArgumentException("ID incorrecto"); });
            npcs.forEach((key, npc) -> { if (!key.equals(npc.id())) throw new IllegalArgumentException("ID incorrecto"); });
            chests.forEach((key, chest) -> { if (!key.equals(chest.id())) throw new IllegalArgumentException("ID incorrecto"); });
            // The copies are made only after the checks pass and are immutable, so changes go
            // through new maps built by Store.
            zones = Map.copyOf(zones); npcs = Map.copyOf(npcs); chests = Map.copyOf(chests);
        }
    }

    /** definitions.json: every change is written before it replaces the data in memory. */
    public static final class Store {
        private final Path path;
        /**
         * Replaced whole on each change, never altered in place; only the constructor and save
         * assign it.
         */
        private Data data;

        public Store(Path path) throws IOException {
            this.path = path;
            // A missing file starts empty at schema 1; unreadable JSON surfaces as IOException
            // from AtomicJson.read.
            data = AtomicJson.read(path, Data.class, new Data(1, Map.of(), Map.of(), Map.of()));
            // The file is left untouched, since nothing has been saved yet.
            if (data == null) throw new IOException("Definiciones vacías; archivo conservado");
        }

        /**
         * Returns the current immutable snapshot; a later change replaces it rather than altering
         * it.
         */
        public synchronized Data data() { return data; }

        public synchronized void put(ZoneSpec zone) throws IOException {
            // An existing zone with the same id is replaced and keeps its place in the copy.
            var zones = new LinkedHashMap<>(data.zones()); zones.put(zone.id(), zone);
            save(new Data(1, zones, data.npcs(), data.chests()));
        }

        public synchronized void put(NpcSpec npc) throws IOException {
            var npcs = new LinkedHashMap<>(data.npcs()); npcs.put(npc.id(), npc);
            save(new Data(1, data.zones(), npcs, data.chests()));
        }

        public synchronized void put(ChestSpec chest) throws IOException {
            var chests = new LinkedHashMap<>(data.chests()); chests.put(chest.id(), chest);
            save(new Data(1, data.zones(), data.npcs(), chests));
        }

        /** kind is npc, chest or zone; an unknown id changes nothing. */
        public synchronized void remove(String kind, String id) throws IOException {
            // All three maps are copied, so the new Data can be built whichever kind was named.
            var zones = new LinkedHashMap<>(data.zones()); var npcs = new LinkedHashMap<>(data.npcs());
            var chests = new LinkedHashMap<>(data.chests());
            boolean removed = switch (kind) {
                case "zone" -> zones.remove(id) != null;
                // A malformed UUID makes UUID.fromString throw IllegalArgumentException before
                // anything is written.
                case "npc" -> npcs.remove(UUID.fromString(id)) != null;
                case "chest" -> chests.remove(UUID.fromString(id)) != null;
                default -> throw new IllegalArgumentException("Tipo inválido");
            };
            // Nothing is written when the id was not present.
            if (removed) save(new Data(1, zones, npcs, chests));
        }

        private void save(Data next) throws IOException {
            // The write comes first: if it throws, data keeps its previous value and memory never
            // gets ahead of the file.
            AtomicJson.write(path, next);
            data = next;
        }
    }
}
