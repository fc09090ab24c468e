// Stand-in for Minecraft 1.21.1's Attribute: an attribute kind, known by its holder in Attributes.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {}
