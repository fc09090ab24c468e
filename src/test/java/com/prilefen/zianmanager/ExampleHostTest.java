/*
 * Runs the host's console loop end to end. System.in is swapped for four command lines, System.out
 * is captured, and ExampleHost.main runs on a temporary world until it reads "stop". The test then
 * checks the status and times replies, that the output ends with "Server stopped", and that the
 * settings file on disk holds 10 and 20, so the "times 1 2" line after "stop" never took effect.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import com.prilefen.zianmanager.core.AtomicJson;
import net.neoforged.fml.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleHostTest {
    @TempDir Path dir;

    @Test
    void consoleCommandsAnswerAndWriteTheSettingsUntilStop() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("zianmanager vaults status\nzianmanager vaults times 10 20\nstop\nzianmanager vaults times 1 2\n"
                    .getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            ExampleHost.main(new String[] {dir.resolve("world").toString()});
        } finally {
            // Both streams are put back in finally, so a failing main cannot leave later tests
            // reading from or printing into this test's buffers.
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Bóvedas: activadas · normales 30 min · ominosas 60 min"), text);
        assertTrue(text.contains("Bóvedas activadas: 10 min normales, 20 min ominosas."), text);
        assertTrue(text.trim().endsWith("Server stopped"), text);
        assertEquals(new VaultCooldownRuntime.Settings(true, 10, 20), AtomicJson.read(
                dir.resolve("world/data/zianmanager/vault-cooldowns-settings.json"), VaultCooldownRuntime.Settings.class, null));
    }
}
