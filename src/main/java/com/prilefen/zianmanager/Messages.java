/*
 * Keeps a chat prefix loaded from a JSON file in the config directory and wraps chat components
 * with it. format places a gold star, the bold prefix and a grey separator ahead of the message,
 * calling prefix(), which rereads the file at most every five seconds and keeps the last accepted
 * prefix whenever reading or validation fails.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/** Reads the configurable chat prefix and applies it to messages. */
public final class Messages {
    private Messages() {}

    private static String prefix = "Rassvet";
    /**
     * nextRead is a System.nanoTime deadline; modified is the stamp of the last applied file,
     * starting at Long.MIN_VALUE so any real stamp differs.
     */
    private static long nextRead;
    private static long modified = Long.MIN_VALUE;

    private static synchronized String prefix() {
        long now = System.nanoTime();
        // The file is checked again at most every five seconds.
        if (now < nextRead) return prefix;
        // The deadline moves before any I/O, so a failing read is also retried only after five
        // seconds.
        nextRead = now + 5_000_000_000L;
        Path file = FMLPaths.CONFIGDIR.get().resolve("zianmanager/messages.json");
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "{\n  \"prefix\": \"Rassvet\"\n}\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            if (Files.isSymbolicLink(file) || Files.size(file) > 4_096)
                throw new IllegalArgumentException("Archivo de mensajes inválido");
            long stamp = Files.getLastModifiedTime(file).toMillis();
            // modified is set only after validation passes, so an invalid file is reparsed and
            // logged on each check until it changes to a valid one.
            if (stamp == modified) return prefix;
            JsonObject json = JsonParser.parseString(
                Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            String next = json.get("prefix").getAsString();
            if (next.isBlank() || next.length() > 32 || next.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Prefijo inválido");
            prefix = next;
            modified = stamp;
        } catch (Exception error) {
            LoggerFactory.getLogger("zianmanager").warn(
                "No se pudo leer messages.json; se conserva el último prefijo válido: {}",
                error.toString());
        }
        return prefix;
    }

    public static Component format(Component original) {
        String text = original.getString();
        // Text starting with the star counts as already prefixed, so formatting twice does not
        // stack prefixes.
        if (text.isBlank() || text.startsWith("✦")) return original;
        MutableComponent body = original.copy();
        if (body.getStyle().getColor() == null) body.withStyle(ChatFormatting.GRAY);
        return Component.literal("✦ ").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(prefix())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            .append(Component.literal(" » ").withStyle(ChatFormatting.DARK_GRAY))
            .append(body);
    }
}
