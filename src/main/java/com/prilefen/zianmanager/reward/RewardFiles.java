/*
 * Reads and writes the JSON files that hold rewards. A read refuses a symbolic link or a file
 * larger than the caller's byte limit before loading any text, and turns any parse error into an
 * IOException. Writes serialize with the shared AtomicJson Gson instance and hand the text to
 * AtomicJson.writeEncoded.
 */
package com.prilefen.zianmanager.reward;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilefen.zianmanager.core.AtomicJson;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.file.Path;

/** Reward files: bounded reads and atomic writes. */
public final class RewardFiles {
    public static final Gson GSON = AtomicJson.GSON;

    private RewardFiles() {}

    public static JsonElement read(Path path, long max) throws IOException {
        // The link and size checks both run before any text is loaded, so an oversized file is
        // never parsed. RewardJournal.open passes a limit of 16,777,216 bytes.
        if (StorageFiles.isSymbolicLink(path) || StorageFiles.size(path) > max) throw new IOException("Archivo de premios rechazado");
        try {
            return JsonParser.parseString(StorageFiles.readString(path));
        } catch (RuntimeException invalid) {
            // Wrapping runtime parse failures in IOException lets callers handle a malformed file
            // like any other read failure. Nothing is written back, so the file stays on disk
            // unchanged.
            throw new IOException("Archivo de premios ilegible; original conservado", invalid);
        }
    }

    public static void write(Path path, JsonObject root) throws IOException {
        AtomicJson.writeEncoded(path, GSON.toJson(root));
    }
}
