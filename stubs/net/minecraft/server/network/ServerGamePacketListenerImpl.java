// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: a player's connection; packets sent are kept in order.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }
    public void send(Packet<?> packet) { send(packet, null); }
    /**
     * Only records packets in sent; the listener is ignored and nothing reaches a network.
     */
    public void send(Packet<?> packet, PacketSendListener listener) { sent.add(packet); }
    public void tick() {}
}
