/*
 * Checks dungeon entrances reached by talking to an NPC whose command names an entrance. It builds
 * three arrival points on prepared floors, blocks one, and swaps the player's connection for one
 * that drops all packets. It then triggers the NPC twenty times under a fixed random seed,
 * expecting every teleport to land on one of the two open points and both to be used. The private
 * safeArrival check must also reject a hazardous floor and an unknown dimension, and an entrance
 * request must not open a configuration session for a non-admin. The finally block puts back the
 * connection, the player's position, the NPC, its stored spec and the dungeon entry.
 */
package com.prilefen.zianmanager;

import net.minecraft.server.level.ServerPlayer;

public final class DungeonEntrancesSmoke {
    public static void verify(ManagerRuntime runtime, ServerPlayer player) throws Exception {
        // The entrance registry, the safeArrival check and the session map are private, so they
        // are reached by reflection.
        var entrancesField = ManagerRuntime.class.getDeclaredField("entrances");
        entrancesField.setAccessible(true);
        var entries = (com.prilefen.zianmanager.core.DungeonEntrances) entrancesField.get(runtime);
        var safe = ManagerRuntime.class.getDeclaredMethod("safeArrival", ServerPlayer.class,
                com.prilefen.zianmanager.core.DungeonEntrances.Arrival.class);
        safe.setAccessible(true);
        var sessionsField = ManagerRuntime.class.getDeclaredField("sessions");
        sessionsField.setAccessible(true);
        var level = player.serverLevel();
        var original = player.position();
        var previousConnection = player.connection;
        var npcId = java.util.UUID.randomUUID();
        var entranceId = "smoke_entry";
        var host = new com.prilefen.zianmanager.core.Definitions.NpcSpec(npcId,
                level.dimension().location().toString(), new com.prilefen.zianmanager.core.Definitions.Point(
                3200.5, 201.0, 3200.5, 0f), "Guía de entradas", "Prueba", "heraldo_real", "Entrar",
                "@entrada " + entranceId, 0, java.util.List.of());
        var npc = ManagerNpcs.NPC.get().create(level);
        npc.setUUID(npcId);
        npc.moveTo(3200.5, 201.0, 3200.5, 0f, 0f);
        // Loading the chunk before addFreshEntity makes sure the NPC is placed into a loaded area.
        level.getChunkAt(npc.blockPosition());
        level.addFreshEntity(npc);
        // The stored spec carries the command "@entrada smoke_entry", which links this NPC to the
        // dungeon registered below.
        runtime.store().put(host);
        var arrivals = new java.util.ArrayList<com.prilefen.zianmanager.core.DungeonEntrances.Arrival>();
        for (int i = 0; i < 3; i++) {
            // Points sit at x 3210, 3218 and 3226, 8 blocks apart; each gets a 3x3 stone floor at
            // y 200 with air at y 201 and 202, and the arrival y of 201.0 stands on that floor.
            int x = 3210 + i * 8;
            var floor = new net.minecraft.core.BlockPos(x, 200, 3200);
            level.getChunkAt(floor);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                var p = floor.offset(dx, 0, dz);
                level.setBlockAndUpdate(p, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(p.above(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(p.above(2), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
            arrivals.add(new com.prilefen.zianmanager.core.DungeonEntrances.Arrival("p_" + i,
                    "Entrada " + i, host.dimension(), new com.prilefen.zianmanager.core.Definitions.Point(
                    x + 0.5, 201.0, 3200.5, 90f)));
        }
        entries.put(new com.prilefen.zianmanager.core.DungeonEntrances.Dungeon(entranceId,
                "Dos entradas y una bloqueada", arrivals));
        try {
            // Stone at (3226, 201) fills the feet block of point p_2, so only p_0 and p_1 stay
            // open for arrival.
            level.setBlockAndUpdate(new net.minecraft.core.BlockPos(3226, 201, 3200),
                    net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            if ((boolean) safe.invoke(runtime, player, arrivals.get(2)))
                throw new IllegalStateException("Blocked point accepted");
            // The replacement listener discards every packet and skips ticking, so the teleports
            // in the loop send nothing over the player's real connection.
            player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(
                    player.getServer(), previousConnection.getConnection(), player,
                    net.minecraft.server.network.CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override public void send(net.minecraft.network.protocol.Packet<?> p) { }
                @Override public void send(net.minecraft.network.protocol.Packet<?> p,
                                           net.minecraft.network.PacketSendListener l) { }
                @Override public void tick() { }
            };
            var seen = new java.util.HashSet<Integer>();
            // Seeding the player's random makes the sequence of entrance picks the same on every
            // run.
            player.getRandom().setSeed(4567);
            for (int i = 0; i < 20; i++) {
                // Each round starts back at the NPC, so the position read afterwards comes only
                // from that round's teleport.
                player.moveTo(3200.5, 201.0, 3200.5, 0f, 0f);
                runtime.openDialogue(player, npc);
                var session = ((java.util.Map<?, ?>) sessionsField.get(runtime)).get(player.getUUID());
                var token = session.getClass().getDeclaredField("token");
                token.setAccessible(true);
                runtime.action(player, new ManagerNetwork.Action((java.util.UUID) token.get(session),
                        "npc_command", "{\"button\":\"main\"}"));
                // The int cast truncates the arrival x, for example 3210.5 becomes 3210, which is
                // compared with the floor block x of each open point.
                int x = (int) player.getX();
                if (x != 3210 && x != 3218)
                    throw new IllegalStateException("NPC did not reach configured safe point: "
                            + player.position());
                seen.add(x);
            }
            // Both open points must have been chosen at least once across the twenty rounds.
            if (seen.size() != 2)
                throw new IllegalStateException("Both random entries were not exercised");
            // Magma replaces the center floor block of p_0, so the same point that was accepted
            // above must now count as hazardous.
            level.setBlockAndUpdate(new net.minecraft.core.BlockPos(3210, 200, 3200),
                    net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState());
            if ((boolean) safe.invoke(runtime, player, arrivals.get(0)))
                throw new IllegalStateException("Hazardous point accepted");
            // The position is valid, but the dimension id does not match any loaded level.
            if ((boolean) safe.invoke(runtime, player,
                    new com.prilefen.zianmanager.core.DungeonEntrances.Arrival("missing", "Missing",
                            "missing:world", arrivals.get(0).position())))
                throw new IllegalStateException("Missing world accepted");
            // An entrance request from a player without admin rights must leave no session in the
            // map.
            runtime.request(player, "entrance", "");
            if (((java.util.Map<?, ?>) sessionsField.get(runtime)).get(player.getUUID()) != null)
                throw new IllegalStateException("Non-admin received configuration session");
            ZianManager.LOGGER.info("Zian Manager dungeon entrances smoke passed: two random native NPC destinations, blocked/hazard/missing-world rejection and admin gate");
        } finally {
            player.connection = previousConnection;
            player.moveTo(original.x, original.y, original.z, 0f, 0f);
            npc.discard();
            runtime.store().remove("npc", npcId.toString());
            entries.remove(entranceId);
        }
    }
}
