// Stand-in for Minecraft 1.21.1's Connection: the netty channel of a player (none until one is set).
package net.minecraft.network;

import io.netty.channel.Channel;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private Channel channel;

    public Connection(PacketFlow receiving) {}
}
