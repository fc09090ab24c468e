package com.prilefen.zianmanager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prilefen.zianmanager.storage.StorageFiles;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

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
        Path parent = path.toAbsolutePath().getParent();
        StorageFiles.createDirectories(parent);
        Path temporary = parent.resolve("." + path.getFileName() + ".tmp");
        try {
            try (FileChannel channel = StorageFiles.channel(temporary, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            StorageFiles.move(temporary, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            StorageFiles.deleteIfExists(temporary);
        }
    }
}
