// Stand-in for Minecraft 1.21.1's EquipmentSlotGroup: only the groups the project uses.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup { MAINHAND, HEAD }
