/*
 * Drives the zone page and zone encounters through admin actions and whole seconds of server time,
 * then checks the stored zone box and the encounter ledger's run. The box is derived from the
 * block under the admin and from the radius and height fields. Runs only move forward when
 * second() advances the clock and ticks. The join, command, act and second helpers, along with
 * runtime, level and now, come from ManagerFixture.
 */
package com.prilefen.zianmanager;

import static org.junit.jupiter.api.Assertions.*;

import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.EncounterLedger;
import com.prilefen.zianmanager.reward.RewardClaim;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Issue 6: the zone page (center, resize, save), applyzone, and an encounter run from the server tick. */
class ZoneEncounterTest extends ManagerFixture {
    /**
     * Default page fields: radius 3 on each axis, 6 blocks up and none down, disabled and with an
     * empty team.
     */
    static final Object[] SIZE = {"id", "cripta", "enabled", false, "team", "", "radiusX", 3, "radiusZ", 3, "above", 6, "below", 0};

    /**
     * The zone as it is currently saved in the store.
     */
    Definitions.ZoneSpec zone() { return runtime.store().data().zones().get("cripta"); }

    /**
     * Turns the run's stored mob UUIDs into live entities.
     */
    List<Entity> mobs() { return runtime.encounter("cripta").mobs().stream().map(level::getEntity).toList(); }

    @Test
    void theZoneIsCenteredUnderTheAdminAndKeepsItsCenter() {
        ServerPlayer admin = join("Admin", true);
        // Standing at y 65 puts the center on block (10, 64, 20).
        admin.moveTo(10.5, 65, 20.5, 0, 0);
        command(admin, "zianmanager open zone");
        act(admin, "center", SIZE);
        Definitions.Point center = new Definitions.Point(10, 64, 20, 0);
        assertEquals(center, zone().center());
        // Corners are center minus radius, (10-3, 64-0, 20-3), and center plus radius with the top
        // at 64 + 6 - 1 = 69.
        assertEquals(new Definitions.Point(7, 64, 17, 0), zone().first());
        assertEquals(new Definitions.Point(13, 69, 23, 0), zone().second());

        admin.moveTo(12.5, 65, 21.5, 0, 0);
        // The resize keeps the stored center even though the admin moved: x 10±5, z 20±4, y from
        // 64-2 = 62 up to 64 + 8 - 1 = 71.
        act(admin, "resize", "id", "cripta", "radiusX", 5, "radiusZ", 4, "above", 8, "below", 2);
        assertEquals(center, zone().center());
        assertEquals(new Definitions.Point(5, 62, 16, 0), zone().first());
        assertEquals(new Definitions.Point(15, 71, 24, 0), zone().second());
        act(admin, "center", SIZE);
        assertEquals(center, zone().center(), "a second center keeps the first");
    }

    @Test
    void aRunGoesThroughItsWavesToPendingClaimsAndTheWaitFollowsTheRespawnTime() throws Exception {
        ServerPlayer admin = join("Admin", true);
        admin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
        command(admin, "zianmanager open loot cripta_premio");
        act(admin, "save", "id", "cripta_premio", "rolls", 1, "independent", false);
        // The two held diamonds become the single entry of cripta_premio.
        act(admin, "add_hand", "id", "cripta_premio");
        admin.moveTo(10.5, 65, 20.5, 0, 0);
        command(admin, "zianmanager open zone");
        act(admin, "center", SIZE);
        // Two waves with one zombie and one skeleton each, no pause, and a 10 s wait after a run.
        act(admin, "save", "id", "cripta", "name", "Cripta", "team", "minecraft:zombie,minecraft:skeleton", "waves", 2,
                "pauseSeconds", 0, "respawnSeconds", 10, "enabled", true, "completionLoot", "cripta_premio");
        // The admin leaves the zone, so only Bob counts as a participant.
        admin.moveTo(100, 65, 100, 0, 0);
        ServerPlayer bob = join("Bob", false);
        bob.moveTo(10.5, 65, 20.5, 0, 0);

        for (int wave = 1; wave <= 2; wave++) {
            second(1);
            // After the first wave is cleared, the second one needs two seconds before it is up.
            if (wave == 2) second(1);
            EncounterLedger.Run run = runtime.encounter("cripta");
            assertEquals(EncounterLedger.Phase.WAVE, run.phase());
            assertEquals(wave, run.wave());
            assertEquals(List.of(bob.getUUID()), run.participants());
            // One mob per team entry, in team order.
            assertTrue(mobs().get(0) instanceof Zombie && mobs().get(1) instanceof Skeleton && mobs().size() == 2);
            assertTrue(mobs().stream().allMatch(m -> zone().contains("minecraft:overworld", m.getX(), m.getY(), m.getZ())));
            second(1);
            assertEquals(wave, runtime.encounter("cripta").wave(), "the wave stays while its mobs live");
            // Discarding the mobs counts as clearing the wave.
            mobs().forEach(Entity::discard);
        }
        second(1);
        EncounterLedger.Run done = runtime.encounter("cripta");
        assertEquals(EncounterLedger.Phase.IDLE, done.phase());
        // One second after the last wave, the run is idle and ready 10,000 ms later.
        assertEquals(now.toEpochMilli() + 10_000, done.readyAt());
        List<RewardClaim> claims = runtime.loot().pending(bob.getUUID());
        assertEquals("zone.cripta", claims.getFirst().trainer());
        // The amount comes from the two-diamond entry.
        assertEquals(2, claims.getFirst().parts().getFirst().amount());
        assertEquals("ZIAN-BOB-0001", runtime.loot().reference(bob.getUUID(), claims.getFirst().id()), "the online player's name");
        assertTrue(runtime.loot().pending(admin.getUUID()).isEmpty(), "only who took part");
        second(1);
        // One more second is well short of the 10 s wait.
        assertEquals(EncounterLedger.Phase.IDLE, runtime.encounter("cripta").phase(), "not ready before its wait");

        command(admin, "zianmanager open zone cripta");
        act(admin, "save", "id", "cripta", "name", "Cripta renovada", "team", "minecraft:zombie,minecraft:skeleton", "waves", 2,
                "pauseSeconds", 0, "respawnSeconds", 20, "enabled", true, "completionLoot", "cripta_premio");
        // Raising the wait from 10 to 20 s pushes readyAt forward by the 10 s difference.
        assertEquals(done.readyAt() + 10_000, runtime.encounter("cripta").readyAt());

        command(admin, "zianmanager applyzone cripta");
        assertEquals(EncounterLedger.Phase.CANCELLED, runtime.encounter("cripta").phase());
        // readyAt 0 means the next second can start a new run.
        assertEquals(0, runtime.encounter("cripta").readyAt());
        assertTrue(zone().enabled());
        second(1);
        assertEquals(EncounterLedger.Phase.WAVE, runtime.encounter("cripta").phase(), "ready again at once");
        UUID zombie = runtime.encounter("cripta").mobs().getFirst();
        // Cancelling removes the live wave's mobs, and the cancelled run then sits out its respawn
        // time.
        runtime.cancel("cripta");
        assertNull(level.getEntity(zombie), "cancel removes the wave");
        second(1);
        assertEquals(EncounterLedger.Phase.CANCELLED, runtime.encounter("cripta").phase(), "a cancelled run waits its respawn time");
    }
}
