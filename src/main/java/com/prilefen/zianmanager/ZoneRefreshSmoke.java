/*
 * Checks that saving a zone through the manager's session-based save action updates both its
 * stored name and the live encounter's ready time, and that the applyzone command then cancels the
 * encounter while keeping the zone enabled. It opens a zone session for the player, reads the
 * session token by reflection to build the save action, and throws IllegalStateException on the
 * first mismatch. Operator rights are granted for the test and removed afterwards only if the
 * player lacked them.
 */
package com.prilefen.zianmanager;

import com.google.gson.JsonObject;
import com.prilefen.zianmanager.core.Definitions;
import com.prilefen.zianmanager.core.EncounterLedger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ZoneRefreshSmoke {
    /**
     * Needs an existing zone "smoke_room" and an open encounter record for it. A player who is not
     * an operator is opped only for the duration of the test.
     */
    public static void verify(ManagerRuntime runtime, ServerPlayer player) throws Exception {
        Definitions.ZoneSpec old = runtime.store().data().zones().get("smoke_room");
        // Snapshot taken before any edit, so the saved change can be measured as a shift of
        // exactly 10_000 ms from this readyAt.
        EncounterLedger.Run before = runtime.encounter(old.id());
        MinecraftServer server = player.getServer();
        // Remembered so the finally block removes only operator rights that this test granted.
        boolean wasOp = server.getPlayerList().isOp(player.getGameProfile());
        server.getPlayerList().op(player.getGameProfile());
        try {
            // Opens the zone session whose token the save action needs, so it must come before the
            // reflective lookup.
            runtime.request(player, "zone", old.id());
            JsonObject fields = new JsonObject();
            fields.addProperty("id", old.id());
            fields.addProperty("name", "Cripta renovada");
            // Every field except name and respawnSeconds is copied from the current definition, so
            // only those two values change.
            fields.addProperty("team", String.join(",", old.team()));
            fields.addProperty("waves", old.waves());
            fields.addProperty("pauseSeconds", old.pauseSeconds());
            fields.addProperty("respawnSeconds", 20);
            fields.addProperty("enabled", true);
            fields.addProperty("completionLoot", old.completionLoot());
            // Reads the private sessions map, keyed by player UUID, and calls the session's
            // private token method to get the UUID the action must carry.
            Field sf = ManagerRuntime.class.getDeclaredField("sessions");
            sf.setAccessible(true);
            Object session = ((Map<?, ?>) sf.get(runtime)).get(player.getUUID());
            Method token = session.getClass().getDeclaredMethod("token");
            token.setAccessible(true);
            runtime.action(player, new ManagerNetwork.Action((UUID) token.invoke(session), "save", fields.toString()));
            // Both the new name and a 10 second shift of the current wait must apply; either one
            // missing fails the check.
            if (!runtime.store().data().zones().get(old.id()).name().equals("Cripta renovada")
                    || runtime.encounter(old.id()).readyAt() != before.readyAt() + 10_000L) {
                throw new IllegalStateException("Saved name or cooldown did not apply to current wait");
            }
            int result = server.getCommands().getDispatcher().execute(
                    "zianmanager applyzone smoke_room", player.createCommandSourceStack());
            // The command must return 1, leave the zone enabled, mark the encounter CANCELLED and
            // clear readyAt to 0.
            if (result != 1 || !runtime.store().data().zones().get(old.id()).enabled()
                    || runtime.encounter(old.id()).phase() != EncounterLedger.Phase.CANCELLED
                    || runtime.encounter(old.id()).readyAt() != 0L) {
                throw new IllegalStateException("Apply command did not reset encounter while keeping zone enabled");
            }
        } finally {
            // Runs even when a check throws, so a player opped by the test does not keep those
            // rights.
            if (!wasOp) server.getPlayerList().deop(player.getGameProfile());
        }
        ZianManager.LOGGER.info("Zian Manager zone refresh smoke passed: renamed public label, live cooldown change, apply command and enabled reset");
    }
}
