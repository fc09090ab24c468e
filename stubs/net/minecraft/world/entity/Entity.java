// Stand-in for Minecraft 1.21.1's Entity: position, rotation and a block ray for pick.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float xRot, yRot;

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getEyeHeight() { return 0; }

    /** The first non-air block along the look direction, within the distance (fluids are not modelled). */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 eye = position().add(0, getEyeHeight(), 0);
        BlockPos previous = BlockPos.containing(eye.x, eye.y, eye.z);
        for (double travelled = 0; travelled <= distance; travelled += 0.01) {
            Vec3 point = eye.add(look.x * travelled, look.y * travelled, look.z * travelled);
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!level.getBlockState(pos).isAir()) {
                Direction face = pos.getY() < previous.getY() ? Direction.UP : pos.getY() > previous.getY() ? Direction.DOWN
                        : pos.getX() < previous.getX() ? Direction.EAST : pos.getX() > previous.getX() ? Direction.WEST
                        : pos.getZ() < previous.getZ() ? Direction.SOUTH : Direction.NORTH;
                return new BlockHitResult(point, face, pos, travelled == 0);
            }
            previous = pos;
        }
        Vec3 end = eye.add(look.x * distance, look.y * distance, look.z * distance);
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }
}
