// Stand-in for com.mojang.math.Axis: a rotation is kept as its angle in radians.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> radians, YP = radians -> radians, ZP = radians -> radians;

    float rotation(float radians);
    default float rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
