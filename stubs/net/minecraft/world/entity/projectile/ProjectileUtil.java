// Stand-in for Minecraft 1.21.1's ProjectileUtil: the first entity whose box the segment crosses, sampled every 0.05 blocks.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double length = Math.sqrt(start.distanceToSqr(end));
        // Samples points 0.05 blocks apart, so thin boxes can be missed; vanilla clips each
        // pick-radius-inflated box exactly.
        for (double step = 0; step <= length; step += 0.05) {
            if (step * step > maxDistanceSqr) return null;
            double t = step / length;
            Vec3 point = start.add((end.x - start.x) * t, (end.y - start.y) * t, (end.z - start.z) * t);
            for (Entity entity : shooter.level().getEntitiesOfClass(Entity.class, box))
                if (entity != shooter && filter.test(entity) && entity.getBoundingBox().contains(point)) return new EntityHitResult(entity);
        }
        return null;
    }

    private ProjectileUtil() {}
}
