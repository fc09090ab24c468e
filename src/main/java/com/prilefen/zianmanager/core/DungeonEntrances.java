/*
 * Keeps a persisted registry of dungeons, each with up to 32 named arrival points, and turns
 * "@entrada <id>" addresses into dungeon ids. The constructor loads a Data snapshot through
 * AtomicJson, and reads go through all() and get(). Every change copies the stored map, builds new
 * immutable records (whose constructors run the validation) and passes the result to write().
 * write() persists the map before it swaps the in-memory snapshot.
 */
package com.prilefen.zianmanager.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DungeonEntrances {

    public static final String PREFIX = "@entrada ";

    private final Path path;

    /**
     * Only write() replaces this, after the file write has returned, so a failed write keeps the
     * previous snapshot.
     */
    private Data data;

    public DungeonEntrances(Path path) throws IOException {
        this.path = path;
        // An empty schema-1 Data is passed as the fallback value, but a null result is still
        // rejected below rather than treated as empty.
        this.data = AtomicJson.read(
                path,
                Data.class,
                new Data(
                        1,
                        Map.of()
                )
        );

        if (data == null) {
            throw new IOException(
                    "Entradas vacías; registro conservado"
            );
        }
    }

    /**
     * Returns the immutable map held by Data, so put() and remove() copy it before changing
     * anything.
     */
    public Map<String, Dungeon> all() {
        return data.dungeons();
    }

    public Dungeon get(String dungeonId) {
        Dungeon dungeon = all().get(dungeonId);

        if (dungeon == null) {
            throw new IllegalArgumentException(
                    "Dungeon de entrada inexistente"
            );
        }

        return dungeon;
    }

    /**
     * Creates a dungeon with no points, or renames an existing one and keeps its points.
     */
    public void save(String id, String name) throws IOException {
        Dungeon current = all().containsKey(id)
                ? get(id)
                : null;

        List<Arrival> points = current == null
                ? List.of()
                : current.points();

        put(
                new Dungeon(
                        id,
                        name,
                        points
                )
        );
    }

    public void put(Dungeon dungeon) throws IOException {
        Map<String, Dungeon> copy = new LinkedHashMap<>(
                all()
        );

        copy.put(dungeon.id(), dungeon);
        write(copy);
    }

    /**
     * Adds or replaces a point by its id and also sets the dungeon's name. With allowOverwrite the
     * point id must already exist. In both modes a stored point with the same id is removed first,
     * so the replacement moves to the end of the list.
     */
    public void capture(
            String dungeonId,
            String name,
            Arrival point,
            boolean allowOverwrite
    ) throws IOException {
        Dungeon current = get(dungeonId);
        List<Arrival> points = new ArrayList<>(
                current.points()
        );

        if (allowOverwrite
                && points
                .stream()
                .noneMatch(
                        stored -> stored.id()
                                .equals(point.id())
                )) {
            throw new IllegalArgumentException(
                    "Selecciona un punto existente"
            );
        }

        // Removing before adding keeps the Dungeon constructor's distinct-id check from failing on
        // a replacement.
        points.removeIf(
                stored -> stored.id()
                        .equals(point.id())
        );
        points.add(point);

        put(
                new Dungeon(
                        dungeonId,
                        name,
                        points
                )
        );
    }

    public void removePoint(
            String dungeonId,
            String pointId
    ) throws IOException {
        Dungeon current = get(dungeonId);
        List<Arrival> points = new ArrayList<>(
                current.points()
        );

        // The result of removeIf also serves as the check that pointId existed.
        boolean removed = points.removeIf(
                point -> point.id().equals(pointId)
        );

        if (!removed) {
            throw new IllegalArgumentException(
                    "Punto inexistente"
            );
        }

        put(
                new Dungeon(
                        dungeonId,
                        current.name(),
                        points
                )
        );
    }

    public void remove(String dungeonId) throws IOException {
        get(dungeonId);
        Map<String, Dungeon> copy = new LinkedHashMap<>(
                all()
        );

        copy.remove(dungeonId);
        write(copy);
    }

    private void write(
            Map<String, Dungeon> dungeons
    ) throws IOException {
        Data updated = new Data(
                1,
                dungeons
        );

        AtomicJson.write(path, updated);
        data = updated;
    }

    public static String target(String address) {
        if (!address.startsWith(PREFIX)) {
            return "";
        }

        String id = address.substring(
                PREFIX.length()
        );
        Definitions.id(id);

        return id;
    }

    public record Arrival(
            String id,
            String name,
            String dimension,
            Definitions.Point position
    ) {
        public Arrival {
            Definitions.id(id);
            Definitions.resource(dimension);

            if (name == null
                    || name.isBlank()
                    || name.length() > 64
                    || position == null) {
                throw new IllegalArgumentException(
                        "Punto de llegada inválido"
                );
            }
        }
    }

    public record Dungeon(
            String id,
            String name,
            List<Arrival> points
    ) {
        public Dungeon {
            Definitions.id(id);

            if (name == null
                    || name.isBlank()
                    || name.length() > 64) {
                throw new IllegalArgumentException(
                        "Nombre de dungeon inválido"
                );
            }

            // List.copyOf makes the stored list immutable and throws NullPointerException for a
            // null list or a null element.
            points = List.copyOf(points);

            // For example, point ids a, b, a give a distinct count of 2 against a size of 3 and
            // are rejected.
            if (points.size() > 32
                    || points.stream()
                    .map(Arrival::id)
                    .distinct()
                    .count() != points.size()) {
                throw new IllegalArgumentException(
                        "Hasta 32 puntos distintos por dungeon"
                );
            }
        }
    }

    public record Data(
            int schema,
            Map<String, Dungeon> dungeons
    ) {
        public Data {
            if (schema != 1
                    || dungeons == null
                    || dungeons.size() > 64) {
                throw new IllegalArgumentException(
                        "Entradas de dungeon inválidas"
                );
            }

            // The copy is immutable and refuses null keys or values. Each key must then equal its
            // Dungeon's id, which put() relies on when it stores under dungeon.id().
            dungeons = Map.copyOf(dungeons);

            dungeons.forEach(
                    (key, dungeon) -> {
                        if (!key.equals(dungeon.id())) {
                            throw new IllegalArgumentException(
                                    "ID incorrecto"
                            );
                        }
                    }
            );
        }
    }
}
