// Stand-in for NeoForge's PacketDistributor: to a player, the payload goes on its connection (the
// stand-in client reads it there on its tick); to the server, it is handled at once for the server
// player the client's connection belongs to.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send serverbound payloads while not connected");
        PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, payload, connection.serverPlayer());
        for (CustomPacketPayload more : payloads) PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, more, connection.serverPlayer());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload more : payloads) player.connection.send(new ClientboundCustomPayloadPacket(more));
    }
}
