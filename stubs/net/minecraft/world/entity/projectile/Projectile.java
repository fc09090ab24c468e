// Stand-in for Minecraft 1.21.1's Projectile: an owner and a launch; flight is not simulated.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { this.owner = owner; }
    public Entity getOwner() { return owner; }

    /** Only the aim is kept: the stand-in does not fly projectiles. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) { setXRot(xRot); setYRot(yRot); }

    protected void onHit(HitResult hit) { if (hit instanceof EntityHitResult entity) onHitEntity(entity); }
    protected void onHitEntity(EntityHitResult hit) {}
}
