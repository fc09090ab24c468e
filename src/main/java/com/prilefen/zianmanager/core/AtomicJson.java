package com.prilefen.zianmanager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** JSON files written through a forced temporary file and an atomic move. */
public final class AtomicJson {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private AtomicJson() {}

    /** A missing file gives the fallback; a file that holds JSON null gives null. */
    public static <T> T read(Path path, Class<T> type, T fallback) throws IOException {
        if (!StorageFiles.exists(path)) return fallback;
        try {
            return GSON.fromJson(StorageFiles.readString(path), type);
        } catch (RuntimeException invalid) {
            throw new IOException("JSON inválido: " + path.getFileName(), invalid);
        }
    }

    public static void write(Path path, Object value) throws IOException {
        writeEncoded(path, GSON.toJson(value));
    }

    public static void writeEncoded(Path path, String json) throws IOException {
        StorageFiles.writeAtomic(path, json.getBytes(StandardCharsets.UTF_8));
    }
}
