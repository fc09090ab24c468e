// Stand-in for Minecraft 1.21.1's DamageSources: only the sources the project uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    public DamageSource generic() { return new DamageSource("generic", null, null); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource("thrown", projectile, thrower); }
    public DamageSource sonicBoom(Entity attacker) { return new DamageSource("sonic_boom", attacker, attacker); }
}
