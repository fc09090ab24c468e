/*
 * Runs an end-to-end check of centered zone creation, resize, repeated creation and cancellation
 * through the same request-then-action path a player would use. After each step it reads the
 * stored zone back and compares its center and inclusive block widths with the expected values.
 * The center is fixed from the first creation and must survive a player move, a resize, a second
 * "center" action and a cancel. The private per-player session map is reached by reflection, both
 * to read each action's token and to remove the session in the finally block.
 */
package com.prilefen.zianmanager;

import net.minecraft.server.level.ServerPlayer;

public final class CenteredZoneSmoke {
    public static void verify(ManagerRuntime runtime, ServerPlayer player) throws Exception {
        var server = player.server;
        // Operator rights are granted so the zone request opens a configuration session; a player
        // who was not an operator loses them again at the end of the run.
        boolean wasOp = server.getPlayerList().isOp(player.getGameProfile());
        server.getPlayerList().op(player.getGameProfile());
        try {
            // The expected anchor is the block under the player's feet, so the stored center's x
            // and y must match it.
            var here = player.blockPosition().below();
            var f = new com.google.gson.JsonObject();
            f.addProperty("id", "smoke_centered");
            f.addProperty("enabled", false);
            f.addProperty("team", "");
            f.addProperty("radiusX", 3);
            f.addProperty("radiusZ", 3);
            f.addProperty("above", 6);
            f.addProperty("below", 0);
            // An empty id is passed when no zone with this id is stored, so the run works whether
            // or not an earlier run left the zone behind.
            runtime.request(player, "zone", runtime.store().data().zones().containsKey("smoke_centered")
                    ? "smoke_centered" : "");
            act(runtime, player, "center", f);
            var zone = runtime.store().data().zones().get("smoke_centered");
            // Widths are inclusive block counts: radius 3 spans center-3 to center+3, so second.x
            // - first.x + 1 = 7.
            if (zone == null || zone.center() == null || zone.center().x() != here.getX()
                    || zone.center().y() != here.getY()
                    || zone.second().x() - zone.first().x() + 1 != 7) {
                throw new IllegalStateException("Zone creation did not use current floor block / 7x7 radius");
            }
            var center = zone.center();

            // The player is shifted 2 blocks in x and 1 in z, so a resize that re-anchored on the
            // player would change the center and fail the equality check below.
            player.moveTo(player.getX() + 2.0, player.getY(), player.getZ() + 1.0, 0f, 0f);
            f.addProperty("radiusX", 5);
            f.addProperty("radiusZ", 4);
            f.addProperty("above", 8);
            f.addProperty("below", 2);
            runtime.request(player, "zone", "smoke_centered");
            act(runtime, player, "resize", f);
            zone = runtime.store().data().zones().get("smoke_centered");
            // With radiusX 5 and radiusZ 4 the inclusive widths are 2*5+1 = 11 and 2*4+1 = 9.
            if (!zone.center().equals(center) || zone.second().x() - zone.first().x() + 1 != 11
                    || zone.second().z() - zone.first().z() + 1 != 9) {
                throw new IllegalStateException("Zone resize moved its anchor or used wrong dimensions");
            }

            // The fields still carry the new radii and the player stands off-center, so a second
            // "center" action on an existing zone must leave the stored center where it was.
            runtime.request(player, "zone", "smoke_centered");
            act(runtime, player, "center", f);
            if (!runtime.store().data().zones().get("smoke_centered").center().equals(center)) {
                throw new IllegalStateException("Repeated create moved the fixed center");
            }
            runtime.cancel("smoke_centered");
            if (!runtime.store().data().zones().get("smoke_centered").center().equals(center)) {
                throw new IllegalStateException("Cancellation discarded zone center");
            }
        } finally {
            // This cleanup runs even when a check throws, so a failed run does not leave the
            // player holding an open session.
            var sessions = ManagerRuntime.class.getDeclaredField("sessions");
            sessions.setAccessible(true);
            ((java.util.Map<?, ?>) sessions.get(runtime)).remove(player.getUUID());
            if (!wasOp) server.getPlayerList().deop(player.getGameProfile());
        }
        ZianManager.LOGGER.info("Zian Manager centered zone smoke passed: floor anchor, radius3=7x7, resize and preserved center");
    }

    /**
     * Looks up the player's session in the private sessions map, reads its token through
     * reflection and sends the given op with the fields serialized as JSON; runtime.request must
     * have opened a session first, otherwise session is null and getClass throws.
     */
    private static void act(ManagerRuntime runtime, ServerPlayer player, String op,
                            com.google.gson.JsonObject fields) throws Exception {
        var sf = ManagerRuntime.class.getDeclaredField("sessions");
        sf.setAccessible(true);
        var session = ((java.util.Map<?, ?>) sf.get(runtime)).get(player.getUUID());
        var method = session.getClass().getDeclaredMethod("token");
        method.setAccessible(true);
        runtime.action(player, new ManagerNetwork.Action(
                (java.util.UUID) method.invoke(session), op, fields.toString()));
    }
}
