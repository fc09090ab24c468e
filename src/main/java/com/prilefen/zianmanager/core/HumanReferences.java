/*
 * Issues and persists readable references for UUID subjects, shaped FAMILY-NAME-NNNN and numbered
 * from one shared sequence, and maps such references back to UUIDs. The constructor loads the JSON
 * state with Gson, or starts empty, and rejects a file whose entries break the format, family,
 * numbering or uniqueness rules. The public methods are synchronized and read the current State.
 * reference() builds a new State, writes it through save() and only then replaces the field.
 * save() writes a temporary file beside the target and atomically moves it over the target.
 */
package com.prilefen.zianmanager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class HumanReferences {

    private final Path path;

    /**
     * An uppercase tag of 2 to 16 letters that opens every reference; a stored reference with
     * another family makes loading fail.
     */
    private final String family;

    /**
     * An immutable snapshot, replaced as a whole only after save() succeeds.
     */
    private State state;

    public HumanReferences(
            Path path,
            String family
    ) throws IOException {
        if (!family.matches("[A-Z]{2,16}")) {
            throw new IllegalArgumentException(
                    "Familia inválida"
            );
        }

        this.path = path;
        this.family = family;

        Gson gson = new Gson();

        // A missing file starts a schema-1 state with sequence 0. An empty file makes Gson return
        // null, which the check below reports.
        state = Files.exists(path)
                ? gson.fromJson(
                Files.readString(
                        path,
                        StandardCharsets.UTF_8
                ),
                State.class
        )
                : new State(
                1,
                0,
                Map.of()
        );

        if (state == null
                || state.schema() != 1
                || state.sequence() < 0
                || state.entries() == null) {
            throw new IOException(
                    "Índice de referencias inválido; archivo conservado"
            );
        }

        HashSet<String> usedReferences = new HashSet<>();

        for (var entry : state.entries()
                .entrySet()) {
            Entry record = entry.getValue();

            // Each entry must be keyed by its own id and must match the pattern under this family.
            // Its number must not exceed the stored sequence, and its reference must not repeat
            // another entry's. For example, with family "ZM" and sequence 5, "ZM-ANA-0007" is
            // rejected because later issued numbers 6 and 7 would reach it.
            if (record == null
                    || record.id() == null
                    || record.owner() == null
                    || record.reference() == null
                    || !entry.getKey()
                    .equals(
                            record.id()
                                    .toString()
                    )
                    || !record.reference()
                    .matches(
                            "[A-Z]{2,16}-[A-Z0-9_]{1,24}-[0-9]{4,20}"
                    )
                    || !record.reference()
                    .startsWith(family + "-")
                    || Long.parseLong(
                    record.reference()
                            .substring(
                                    record.reference()
                                            .lastIndexOf('-') + 1
                            )
            ) > state.sequence()
                    || !usedReferences.add(
                    record.reference()
            )) {
                throw new IOException(
                        "Referencia duplicada o inválida"
                );
            }
        }
    }

    /**
     * If the subject already has an entry with the same owner, that reference is returned;
     * otherwise the next number is issued. For example, with sequence 6, family "ZM" and ownerName
     * "Ana.Luz", the result is "ZM-ANA_LUZ-0007" and the sequence becomes 7.
     */
    public synchronized String reference(
            UUID subject,
            UUID owner,
            String ownerName
    ) {
        Objects.requireNonNull(subject);
        Objects.requireNonNull(owner);

        Entry existing = state.entries()
                .get(subject.toString());

        if (existing != null) {
            if (!existing.owner().equals(owner)) {
                throw new IllegalArgumentException(
                        "La referencia no corresponde al propietario"
                );
            }

            return existing.reference();
        }

        // Locale.ROOT keeps uppercasing independent of the default locale. Each character outside
        // A-Z, 0-9 and underscore becomes "_", so the name fits the pattern checked at load.
        String safeName = ownerName == null
                ? "JUGADOR"
                : ownerName
                .toUpperCase(Locale.ROOT)
                .replaceAll(
                        "[^A-Z0-9_]",
                        "_"
                );

        if (safeName.isBlank()) {
            safeName = "JUGADOR";
        }

        if (safeName.length() > 24) {
            safeName = safeName.substring(0, 24);
        }

        // At Long.MAX_VALUE, addExact throws ArithmeticException instead of wrapping to a negative
        // number.
        long number = Math.addExact(
                state.sequence(),
                1L
        );

        // %04d pads to at least four digits: 7 becomes "0007", while 12345 stays "12345".
        String reference = family
                + "-"
                + safeName
                + "-"
                + String.format(
                Locale.ROOT,
                "%04d",
                number
        );

        LinkedHashMap<String, Entry> updated =
                new LinkedHashMap<>(state.entries());

        updated.put(
                subject.toString(),
                new Entry(
                        subject,
                        owner,
                        reference,
                        safeName
                )
        );

        State next = new State(
                1,
                number,
                Map.copyOf(updated)
        );

        // If the write fails, the file and the field keep the previous state and the number is not
        // consumed.
        try {
            save(next);
        } catch (IOException error) {
            throw new IllegalStateException(
                    "No se pudo guardar la referencia; el registro original se conserva",
                    error
            );
        }

        state = next;

        return reference;
    }

    /**
     * A string that parses as a UUID is returned as it is, without consulting the entries or the
     * owner. Otherwise the value is matched case-insensitively against references, limited to
     * owner's entries unless owner is null.
     */
    public synchronized UUID resolve(
            String value,
            UUID owner
    ) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return state.entries()
                    .values()
                    .stream()
                    .filter(
                            entry -> entry.reference()
                                    .equalsIgnoreCase(value)
                                    && (owner == null
                                    || entry.owner().equals(owner))
                    )
                    .map(Entry::id)
                    .findFirst()
                    .orElseThrow(
                            () -> new IllegalArgumentException(
                                    "Referencia inexistente o ajena al jugador"
                            )
                    );
        }
    }

    public synchronized Entry entry(
            UUID subject
    ) {
        // Returns null for a subject that has no reference yet.
        return state.entries()
                .get(subject.toString());
    }

    private void save(
            State updated
    ) throws IOException {
        Files.createDirectories(
                path.toAbsolutePath()
                        .getParent()
        );

        // Created in the target's own directory so the atomic move stays within one file store.
        Path temporary =
                Files.createTempFile(
                        path.toAbsolutePath()
                                .getParent(),
                        ".references-",
                        ".tmp"
                );

        try {
            byte[] data = new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(updated)
                    .getBytes(
                            StandardCharsets.UTF_8
                    );

            try (FileChannel channel =
                         FileChannel.open(
                                 temporary,
                                 StandardOpenOption.WRITE,
                                 StandardOpenOption.TRUNCATE_EXISTING
                         )) {
                ByteBuffer buffer =
                        ByteBuffer.wrap(data);

                // A channel write may store only part of the buffer, so this loops until nothing
                // remains.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }

                // Forces the bytes to disk before the move, so the renamed file is complete.
                channel.force(true);
            }

            Files.move(
                    temporary,
                    path,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it deletes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * ownerName holds the sanitized name embedded in reference, not the raw input.
     */
    public record Entry(
            UUID id,
            UUID owner,
            String reference,
            String ownerName
    ) {
    }

    /**
     * sequence is the last number issued, and entries are keyed by the subject UUID's string form.
     */
    private record State(
            int schema,
            long sequence,
            Map<String, Entry> entries
    ) {
    }
}
