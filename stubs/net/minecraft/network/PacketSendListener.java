// Stand-in for Minecraft 1.21.1's PacketSendListener.
package net.minecraft.network;

public interface PacketSendListener {}
