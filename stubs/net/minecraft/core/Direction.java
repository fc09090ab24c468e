// Stand-in for Minecraft 1.21.1's Direction: only the members this mod calls.
package net.minecraft.core;

public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }
