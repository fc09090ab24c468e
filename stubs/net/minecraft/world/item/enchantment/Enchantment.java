// Stand-in for Minecraft 1.21.1's Enchantment: an entry of the enchantment registry.
package net.minecraft.world.item.enchantment;

public class Enchantment {}
