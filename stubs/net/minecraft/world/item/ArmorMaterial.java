// Stand-in for Minecraft 1.21.1's ArmorMaterial: only its enchantability.
package net.minecraft.world.item;

public record ArmorMaterial(int enchantmentValue) {}
