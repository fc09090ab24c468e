/*
 * Checks that Messages.format adds the prefix from config/zianmanager/messages.json under the game
 * folder set through FMLPaths, writes that file on first use, and rereads it only once its pause
 * has passed. pauseOver ends the pause by setting the private static nextRead through reflection,
 * and an already prefixed text is left as it is.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
    @TempDir Path game;

    /** Lets the five-second pause between reads of messages.json end now. */
    static void pauseOver() throws ReflectiveOperationException {
        Field next = Messages.class.getDeclaredField("nextRead");
        next.setAccessible(true);
        next.setLong(null, Long.MIN_VALUE);
    }

    static void write(Path file, String json, long stamp) throws Exception {
        Files.writeString(file, json);
        Files.setLastModifiedTime(file, FileTime.fromMillis(stamp));
    }

    @Test
    void prefixFileIsWrittenReadAfterItsPauseAndInvalidFilesKeepTheLastGoodPrefix() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Path file = game.resolve("config/zianmanager/messages.json");
        pauseOver();
        assertEquals("✦ Rassvet » hola", Messages.format(Component.literal("hola")).getString());
        assertTrue(Files.readString(file).contains("\"prefix\": \"Rassvet\""), "written on first use");
        assertEquals("✦ ya", Messages.format(Component.literal("✦ ya")).getString(), "never prefixed twice");

        write(file, "{\"prefix\": \"Zian\"}", 1_000_000_000_000L);
        assertEquals("✦ Rassvet » hola", Messages.format(Component.literal("hola")).getString(), "read only after the pause");
        pauseOver();
        assertEquals("✦ Zian » hola", Messages.format(Component.literal("hola")).getString());

        // Three refused inputs are tried: broken JSON, an empty prefix and a prefix of 33
        // characters. Each one is written with a new modification time and an ended pause, and
        // "Zian" must stay.
        for (String bad : new String[] {"{broken", "{\"prefix\": \"\"}", "{\"prefix\": \"" + "x".repeat(33) + "\"}"}) {
            write(file, bad, 1_000_000_001_000L + bad.length());
            pauseOver();
            assertEquals("✦ Zian » hola", Messages.format(Component.literal("hola")).getString(), bad);
        }
    }
}
