/*
 * Runs the mod's own smoke checks on a running server and judges them only by what they leave
 * behind: pass lines printed to standard error, or marker files in the world's data folder. The
 * staged checks are started with runtime.startSmoke and driven by ticking the server. The NPC
 * trade and vault checks have their non-public tick handlers called by reflection with post-tick
 * events built by hand. The server, folder, runtime and the join, ticks and data helpers come from
 * ManagerFixture.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ExampleHost;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.Test;

/** The in-game self-checks that the plain stand-in can run as they are, started as the mod starts them. */
class SmokeTest extends ManagerFixture {
    @Test
    void stagedChecksForTheFirstPlayerPassEveryStage() {
        // The original stream is kept so the finally block can put it back even if a stage throws;
        // otherwise later output would keep going into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Autoflush is on so each printed line is in the buffer before it is read below.
            System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
            ServerPlayer player = join("Smoke", false);
            // The 0.5 offsets put the player in the middle of block column 0, 0.
            player.moveTo(0.5, 64, 0.5, 0, 0);
            runtime.startSmoke(player);
            // 200 ticks is the whole budget; a stage that has not printed its line by then fails
            // below.
            ticks(200);
        } finally {
            System.setErr(err);
        }
        String log = printed.toString(StandardCharsets.UTF_8);
        // Each line only has to appear somewhere in the log, in any order; the failure message
        // carries the full log.
        for (String line : new String[] {"centered zone smoke passed", "zone refresh smoke passed", "dungeon entrances smoke passed",
                "direct chest smoke passed", "imported gear smoke passed", "extra weapons smoke passed", "zero-wait keyed crate smoke passed",
                "equipment smoke passed", "Chest animation gate passed"})
            assertTrue(log.contains(line), line + "\n" + log);
    }

    @Test
    void npcTradeSmokePassesOnADisposableWorld() throws Exception {
        // The shared server is replaced by a fresh one in its own npc-trade-smoke folder, which is
        // where the marker file is looked for below.
        stop();
        server = ExampleHost.startServer(dir.resolve("npc-trade-smoke"));
        NpcTradeSmoke smoke = new NpcTradeSmoke();
        // The handler is not public, so it is looked up and opened by reflection; an exception
        // inside it reaches the test wrapped in InvocationTargetException.
        Method tick = NpcTradeSmoke.class.getDeclaredMethod("tick", ServerTickEvent.Post.class);
        tick.setAccessible(true);
        // The check gets 25 post-tick events to finish; the marker file exists only if it passed.
        for (int i = 0; i < 25; i++) tick.invoke(smoke, new ServerTickEvent.Post(server));
        assertTrue(Files.exists(dir.resolve("npc-trade-smoke/data/zianmanager/multi-trade-passed.json")));
    }

    @Test
    void vaultSmokePassesAndLeavesItsRestartMarker() throws Exception {
        VaultCooldownSmoke smoke = new VaultCooldownSmoke();
        Method run = VaultCooldownSmoke.class.getDeclaredMethod("run", ServerTickEvent.Post.class);
        run.setAccessible(true);
        // A single call is enough here: the restart marker has to exist right after it.
        run.invoke(smoke, new ServerTickEvent.Post(server));
        assertTrue(Files.exists(data("vault-smoke-restart.json")));
    }
}
