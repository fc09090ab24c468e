/*
 * Exercises the small rule classes of the core package, one test per class, so each can be changed
 * alone. File-backed stores are opened over a JUnit temporary directory and then reopened on the
 * same path, which proves that state was written to disk and not only held in memory. The fields p
 * and q are fresh random players for every test; q usually plays the untouched or rejected second
 * player.
 */
package com.prilefen.zianmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {
    final UUID p = UUID.randomUUID(), q = UUID.randomUUID();
    @TempDir Path dir;

    @Test void vaultCooldownReserveRollbackExpiryAndBrokenFileBlocksAll() throws IOException {
        var vault = new VaultCooldownLedger.Vault("minecraft:overworld", 1, 64, -3);
        var ledger = new VaultCooldownLedger(dir);
        var reservation = ledger.reserve(vault, p, 1_000, 5_000);
        // A second ledger over the same directory still sees the reservation, so reserve persisted
        // it. The cooldown ends at 1_000 + 5_000 = 6_000, leaving 4_000 at time 2_000.
        assertEquals(4_000, new VaultCooldownLedger(dir).remaining(vault, p, 2_000));
        // At 5_999 the cooldown is still running, so a second reservation is refused rather than
        // stacked.
        assertThrows(IllegalStateException.class, () -> ledger.reserve(vault, p, 5_999, 5_000));
        assertEquals(Set.of(), ledger.expired(vault, Set.of(p, q), 5_999));
        // The end is inclusive: at exactly 6_000 p is reported as expired. q never reserved, so it
        // is never reported.
        assertEquals(Set.of(p), ledger.expired(vault, Set.of(p, q), 6_000));
        ledger.rollback(reservation);
        // Rollback removes the entry completely instead of shortening it.
        assertFalse(ledger.known(vault, p));
        var stale = ledger.reserve(vault, p, 7_000, 1_000);
        ledger.adjust(vault, p, 7_000, 60_000);
        // Once the entry has been adjusted after the reservation, that older reservation can no
        // longer be rolled back, and the adjusted 60_000 stays in force.
        assertThrows(IOException.class, () -> ledger.rollback(stale));
        assertEquals(60_000, ledger.remaining(vault, p, 7_000));

        var broken = new VaultCooldownLedger.Vault("minecraft:the_nether", 0, 0, 0);
        // A vault file with a null vault field is written straight into the ledger's directory.
        Files.writeString(dir.resolve(broken.filename()), "{\"schema\":1,\"vault\":null}");
        assertThrows(IOException.class, () -> ledger.remaining(broken, p, 0));
        // One unreadable file fails every query, not just the one for its own vault, and healthy()
        // reports the ledger as broken.
        assertThrows(IOException.class, () -> ledger.remaining(vault, p, 0), "a broken file blocks every vault");
        assertFalse(ledger.healthy());
    }

    @Test void dailyTimePulseChargeBonusesDeductAndAnnouncement() throws IOException {
        var utc = ZoneOffset.UTC;
        LocalDate day = LocalDate.of(2024, 1, 2);
        // The pulse counts only the part of the interval that falls inside the given day: from
        // midnight to 00:00:05 gives 5 seconds, and the 10 seconds before midnight are dropped.
        var pulse = DailyDungeonTime.pulse(Instant.parse("2024-01-01T23:59:50Z"), Instant.parse("2024-01-02T00:00:05Z"), day, utc);
        assertEquals(5, pulse.seconds());
        pulse = DailyDungeonTime.pulse(Instant.parse("2024-01-02T00:00:10Z"), Instant.parse("2024-01-02T00:00:12.700Z"), day, utc);
        // Whole seconds are counted and the returned instant moves forward only by those seconds
        // (10 + 2 = 12). The leftover 0.7 s is therefore carried into the next pulse.
        assertEquals(new DailyDungeonTime.Pulse(Instant.parse("2024-01-02T00:00:12Z"), 2), pulse);
        // When now lies before the previous instant, the pulse is 0 rather than negative.
        assertEquals(0, DailyDungeonTime.pulse(Instant.parse("2024-01-02T00:01:00Z"), Instant.parse("2024-01-02T00:00:00Z"), day, utc).seconds());
        // With no previous instant, the pulse counts a single second.
        assertEquals(1, DailyDungeonTime.pulse(null, Instant.EPOCH, day, utc).seconds());

        Path file = dir.resolve("dungeon-time.json");
        var time = new DailyDungeonTime(file);
        time.charge(Map.of(p, 259_000L), day);
        time.charge(Map.of(p, 500L), day);
        // Charges add up but are capped: 259_000 + 500 = 259_500, which is clamped to 259_200.
        assertEquals(259_200, time.used(p, day), "clamped to 72 hours");
        assertThrows(IllegalArgumentException.class, () -> time.charge(Map.of(q, -1L), day));
        // Deducting 120 with 600 as the third argument records 120 as used. A later deduct of 0
        // returns 0 and leaves usage at 120.
        assertEquals(120, time.deduct(q, day, 600, 120));
        assertEquals(0, time.deduct(q, day, 600, 0));
        assertEquals(120, time.used(q, day));

        // A null player makes the grant global. Two global grants stack to 1_200 for everyone, and
        // q's personal 300 raises q to 1_500. Bonuses belong to one day, so the next day reads 0.
        time.grant(null, day, 600);
        time.grant(null, day, 600);
        time.grant(q, day, 300);
        assertEquals(1_500, time.bonus(q, day));
        assertEquals(1_200, time.bonus(p, day));
        assertEquals(0, time.bonus(q, day.plusDays(1)));
        assertEquals(120, time.used(q, day), "a personal grant keeps the usage");

        var settings = DailyDungeonTime.Settings.defaults(); // America/Guayaquil, UTC-5
        // At 05:00:30Z the local time is only half a minute past midnight, so the announcement is
        // not yet due. At 05:30:00Z it is.
        assertFalse(time.announceDue(Instant.parse("2024-01-02T05:00:30Z"), settings));
        assertTrue(time.announceDue(Instant.parse("2024-01-02T05:30:00Z"), settings));
        time.markAnnouncement(day);
        var reloaded = new DailyDungeonTime(file);
        // The mark is persisted: a reloaded store does not announce again the same local day, but
        // does on the next.
        assertFalse(reloaded.announceDue(Instant.parse("2024-01-02T05:30:00Z"), settings));
        assertTrue(reloaded.announceDue(Instant.parse("2024-01-03T05:30:00Z"), settings));
        assertEquals(1_500, reloaded.bonus(q, day));
    }

    @Test void entrancesCaptureOverwriteRemoveAndTarget() throws IOException {
        Path file = dir.resolve("entrances.json");
        var entrances = new DungeonEntrances(file);
        // An entrance must be saved before points can be captured; capturing into the unknown
        // "nowhere" is rejected below.
        entrances.save("cave", "Cueva");
        var one = new DungeonEntrances.Arrival("one", "Uno", "minecraft:overworld", new Definitions.Point(1, 2, 3, 0));
        var two = new DungeonEntrances.Arrival("two", "Dos", "minecraft:overworld", new Definitions.Point(4, 5, 6, 90));
        entrances.capture("cave", "Cueva", one, false);
        // With the last flag true, capture only overwrites an existing point id, so the new id
        // "two" is rejected.
        assertThrows(IllegalArgumentException.class, () -> entrances.capture("cave", "Cueva", two, true));
        entrances.capture("cave", "Cueva", two, false);
        var moved = new DungeonEntrances.Arrival("one", "Uno", "minecraft:overworld", new Definitions.Point(7, 8, 9, 0));
        entrances.capture("cave", "Cueva", moved, true);
        assertThrows(IllegalArgumentException.class, () -> entrances.removePoint("cave", "missing"));
        assertThrows(IllegalArgumentException.class, () -> entrances.capture("nowhere", "X", one, false));
        // The overwritten point "one" ends up after "two", so an overwrite removes the old point
        // and appends the new one instead of replacing it in place.
        assertEquals(List.of(two, moved), new DungeonEntrances(file).get("cave").points());

        // target extracts the name after "@entrada", returns an empty string for other commands
        // and rejects a name containing "../".
        assertEquals("cave", DungeonEntrances.target("@entrada cave"));
        assertEquals("", DungeonEntrances.target("/spawn"));
        assertThrows(IllegalArgumentException.class, () -> DungeonEntrances.target("@entrada ../cave"));
    }

    @Test void humanReferencesSequenceOwnerAndReloadValidation() throws IOException {
        Path file = dir.resolve("references.json");
        var refs = new HumanReferences(file, "LOOT");
        UUID s1 = UUID.randomUUID(), s2 = UUID.randomUUID();
        // A reference is made of the family prefix, the name in upper case with the space and "í"
        // each turned into "_", and a four-digit sequence number.
        assertEquals("LOOT-ANA_MAR_A-0001", refs.reference(s1, p, "Ana María"));
        // A null name falls back to JUGADOR, and the sequence keeps counting across players.
        assertEquals("LOOT-JUGADOR-0002", refs.reference(s2, p, null));
        // A known id returns its stored reference whatever name is passed now; the same id under
        // another owner is refused.
        assertEquals("LOOT-ANA_MAR_A-0001", refs.reference(s1, p, "Otro"));
        assertThrows(IllegalArgumentException.class, () -> refs.reference(s1, q, "Ana"));
        // Lookup ignores case but still checks the owner.
        assertEquals(s1, refs.resolve("loot-ana_mar_a-0001", p));
        assertThrows(IllegalArgumentException.class, () -> refs.resolve("LOOT-ANA_MAR_A-0001", q));

        // A reopened store continues the sequence at 0003.
        assertEquals("LOOT-BOB-0003", new HumanReferences(file, "LOOT").reference(UUID.randomUUID(), q, "bob"));
        assertThrows(IOException.class, () -> new HumanReferences(file, "KEYS"), "references of another family");
        // The edit depends on the file's formatting ("sequence": with one space). Lowering the
        // sequence below an existing suffix makes the load fail.
        Files.writeString(file, Files.readString(file).replaceFirst("\"sequence\": 3", "\"sequence\": 2"));
        assertThrows(IOException.class, () -> new HumanReferences(file, "LOOT"), "a suffix above the sequence");
    }

    @Test void npcTradesVersionOneDecodesToVersionTwo() {
        String npc = UUID.randomUUID().toString();
        // Schema 1 offers with payment, extra and result strings become schema 2 lists. An empty
        // extra is dropped and a non-empty extra is appended to the payment list.
        var data = NpcTradeData.decode(JsonParser.parseString("{\"schema\":1,\"npcs\":{\"" + npc + "\":["
                + "{\"payment\":\"a\",\"extra\":\"\",\"result\":\"r\"},{\"payment\":\"a\",\"extra\":\"b\",\"result\":\"s\"}]}}").getAsJsonObject());
        assertEquals(2, data.schema());
        assertEquals(List.of(new NpcTradeData.Offer(List.of("a"), List.of("r")), new NpcTradeData.Offer(List.of("a", "b"), List.of("s"))),
                data.npcs().get(UUID.fromString(npc)));
        // A blank extra (a single space) is rejected rather than treated as empty.
        assertThrows(IllegalArgumentException.class, () -> NpcTradeData.decode(JsonParser.parseString(
                "{\"schema\":1,\"npcs\":{\"" + npc + "\":[{\"payment\":\"a\",\"extra\":\" \",\"result\":\"r\"}]}}").getAsJsonObject()));
        // An unknown schema number is rejected.
        assertThrows(IllegalArgumentException.class, () -> NpcTradeData.decode(JsonParser.parseString("{\"schema\":3}").getAsJsonObject()));
    }

    @Test void chestDeliveryWaitsThirtyTicksOncePerClaim() {
        var delay = new ChestDeliveryDelay();
        UUID claim = UUID.randomUUID();
        assertTrue(delay.schedule(p, claim, 100));
        // Scheduling the same claim again returns false and keeps the first deadline (ready still
        // reports 130). A claim belonging to another player is refused.
        assertFalse(delay.schedule(p, claim, 120));
        assertThrows(IllegalArgumentException.class, () -> delay.schedule(q, claim, 100));
        // Only the owner is blocked, and only until 100 + 30 = 130, which is exclusive.
        assertTrue(delay.blocked(p, claim, 129));
        assertFalse(delay.blocked(q, claim, 129));
        assertFalse(delay.blocked(p, claim, 130));
        assertEquals(List.of(), delay.ready(129));
        // ready hands out entries due at or before the tick and removes them, so the entry appears
        // once.
        assertEquals(List.of(new ChestDeliveryDelay.Entry(p, claim, 130)), delay.ready(130));
        assertEquals(List.of(), delay.ready(131));
    }

    @Test void zoneBoundsAndPopulation() {
        // The centre is floored to the block (10, 64, -4). x and z span ±3, giving 7..13 and
        // -7..-1. y runs from 64 - 2 = 62 to 64 + 4 - 1 = 67, and the rotation becomes 0.
        var bounds = CenteredZone.bounds(new Definitions.Point(10.5, 64.7, -3.5, 45), 3, 3, 4, 2);
        assertEquals(new Definitions.Point(7, 62, -7, 0), bounds.first());
        assertEquals(new Definitions.Point(13, 67, -1, 0), bounds.second(), "7x7 and top = y + above - 1");
        // A zero horizontal span and an above/below pair of 40 and 25 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> CenteredZone.bounds(bounds.first(), 0, 3, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> CenteredZone.bounds(bounds.first(), 3, 3, 40, 25));

        assertEquals(3, ZonePopulation.target(3, 1));
        assertEquals(5, ZonePopulation.target(1, 3));
        assertEquals(8, ZonePopulation.target(2, 4));
        // The result is capped at 8, even for Integer.MAX_VALUE as the second argument; 4 as the
        // first argument is rejected.
        assertEquals(8, ZonePopulation.target(1, Integer.MAX_VALUE));
        assertThrows(IllegalArgumentException.class, () -> ZonePopulation.target(4, 1));
    }
}
