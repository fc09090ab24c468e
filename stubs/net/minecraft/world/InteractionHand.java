// Stand-in for Minecraft 1.21.1's InteractionHand: only the members this mod calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
