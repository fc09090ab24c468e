// Stand-in for Minecraft 1.21.1's TextColor: only the members this mod calls.
package net.minecraft.network.chat;

public record TextColor(int value) {}
