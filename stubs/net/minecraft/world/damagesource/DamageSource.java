// Stand-in for Minecraft 1.21.1's DamageSource: the damage type's name and who dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity getDirectEntity, Entity getEntity) {}
