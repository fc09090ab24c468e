// Stand-in for Minecraft 1.21.1's MobEffect: an effect kind, known by its holder in MobEffects.
package net.minecraft.world.effect;

public class MobEffect {}
