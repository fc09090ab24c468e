// Stand-in for Minecraft 1.21.1's EquipmentSlot: only the slots the project uses.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, HEAD }
