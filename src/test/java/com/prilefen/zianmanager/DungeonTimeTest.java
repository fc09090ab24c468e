/*
 * Tests daily dungeon time against a configured nether world with limits of 2 minutes by default,
 * 5 for VIP and 3 for a permission tier. Each test drives time with second and checks the
 * remaining seconds in Timer payloads, the /tiempos reply, warnings, ejection back to the main
 * level, and admin grants and deductions followed by the daily reset.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 7: the daily dungeon time, charged each second in the dungeon worlds; /tiempos. */
class DungeonTimeTest extends ManagerFixture {
    ServerPlayer admin;

    /**
     * Clears permission grants so none leak between tests, then saves the dungeon settings through
     * the admin screen. The admin holds the bypass permission.
     */
    @BeforeEach
    void settings() {
        Bukkit.GRANTS.clear();
        admin = join("Admin", true);
        Bukkit.GRANTS.put(admin.getUUID(), Set.of("zianmanager.dungeon.bypass"));
        command(admin, "zianmanager open dungeon_time");
        act(admin, "save", "enabled", true, "worlds", "minecraft:the_nether", "defaultWeekday", 2, "defaultWeekend", 2,
                "vipWeekday", 5, "vipWeekend", 5, "exitCommand", "worldspawn", "warningMessage", "Quedan {time}",
                "tiers", "[{\"name\":\"Oro\",\"permission\":\"rango.oro\",\"weekday\":3,\"weekend\":3}]",
                "worldTitles", "{\"minecraft:the_nether\":\"CRIPTA\"}");
    }

    ServerPlayer inside(String name, String... permissions) {
        ServerPlayer player = join(name, false);
        Bukkit.GRANTS.put(player.getUUID(), Set.of(permissions));
        enter(player);
        return player;
    }

    void enter(ServerPlayer player) { player.teleportTo(server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0); }

    ManagerNetwork.Timer timer(ServerPlayer player) {
        // Scans the payloads newest first, so the result is the latest Timer sent to that player
        // or null if none was sent.
        return (ManagerNetwork.Timer) payloads(player).reversed().stream().filter(p -> p instanceof ManagerNetwork.Timer).findFirst().orElse(null);
    }

    String left(ServerPlayer player) {
        command(player, "tiempos");
        return told(player).getLast();
    }

    @Test
    void timeIsChargedInsideTheDungeonWorldsByEachPlayersLimit() {
        ServerPlayer plain = inside("Plain"), vip = inside("Vip", "zianmanager.dungeon.vip"), tier = inside("Tier", "rango.oro");
        ServerPlayer outside = join("Outside", false);
        enter(admin);
        second(1);
        second(10);
        // Together second(1) and second(10) charge eleven seconds, so the default 120 seconds
        // become 109.
        assertEquals(new ManagerNetwork.Timer("CRIPTA", 109, 2, 12, true), timer(plain));
        // The VIP limit of 300 seconds minus eleven leaves 289, and the tier's 180 minus eleven
        // leaves 169.
        assertEquals(289, timer(vip).remaining());
        assertEquals(169, timer(tier).remaining());
        assertNull(timer(outside));
        assertNull(timer(admin), "the bypass permission is not charged");
        // The bypassing admin is never charged and still shows the full 2-minute default.
        assertTrue(left(admin).contains("2m 00s"));
        assertTrue(left(plain).contains("1m 49s"));

        plain.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        second(5);
        second(5);
        assertFalse(timer(plain).show());
        // Leaving the dungeon sends exactly one hiding Timer, not one per second.
        assertEquals(1, payloads(plain).stream().filter(p -> p instanceof ManagerNetwork.Timer t && !t.show()).count());
        // Time spent outside the dungeon worlds is not charged, so the count stays at 1m 49s.
        assertTrue(left(plain).contains("1m 49s"));
    }

    @Test
    void aPlayerOutOfTimeIsWarnedThenSentOutOnce() {
        ServerPlayer bob = inside("Bob");
        second(1);
        second(60);
        // After 61 seconds the 120-second default has 59 left. The warning text is sent once and
        // not repeated on later seconds.
        assertEquals(List.of("Quedan 0m 59s"), told(bob).stream().filter(m -> m.contains("Quedan")).map(m -> m.substring(m.indexOf("Quedan"))).toList());
        second(100);
        assertEquals(level, bob.level());
        // Running out runs the exit command worldspawn, which puts the player back in the main
        // level at x 0.
        assertEquals(0, bob.blockPosition().getX());
        second(1);
        enter(bob);
        second(1);
        assertEquals(level, bob.level(), "coming back without time sends the player out again");
        second(1);
        // Both the first ejection and the return without time send the out-of-time message, so it
        // appears twice.
        assertEquals(2, told(bob).stream().filter(m -> m.contains("Se te acabó el tiempo")).count());
    }

    @Test
    void adminsGrantAndDeductTimeAndTheResetIsAnnouncedOnceADay() {
        ServerPlayer bob = join("Bob", false), eve = join("Eve", false);
        command(admin, "tiempos dar Bob 3");
        command(admin, "tiempos dar todos 1");
        command(eve, "tiempos dar Eve 5");
        // Bob has 2 + 3 + 1 = 6 minutes, while Eve has 2 + 1 = 3 because her own grant to herself
        // has no effect.
        assertTrue(left(bob).contains("6m 00s"));
        assertTrue(left(eve).contains("3m 00s"));
        command(admin, "tiempos quitar Bob 2");
        // Taking 2 minutes leaves Bob with 6 - 2 = 4.
        assertTrue(left(bob).contains("4m 00s"));
        ServerPlayer ann = inside("Ann");
        second(1);
        command(admin, "tiempos quitar Ann 5");
        second(1);
        second(1);
        // Taking away more minutes than Ann has left brings her to zero, and she is sent out at
        // the next second.
        assertEquals(level, ann.level(), "time taken to zero inside sends the player out at the next second");
        assertEquals(1, told(ann).stream().filter(m -> m.contains("Se te acabó el tiempo")).count());

        second(14 * 3600 + 600);
        second(60);
        second(86_400);
        assertEquals(2, told(eve).stream().filter(m -> m.contains("se ha regenerado")).count());
        // Across these calls the reset is announced twice, and the next day starts again from the
        // 2-minute limit without the earlier grants.
        assertTrue(left(bob).contains("2m 00s"), "a new day starts from the limit");
    }
}
