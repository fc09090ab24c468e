// Stand-in for Minecraft 1.21.1's Camera: its position.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() { return new Vec3(0, 0, 0); }
}
