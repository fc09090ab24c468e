// Stand-in for blaze3d's PoseStack: only the nesting depth is kept.
package com.mojang.blaze3d.vertex;

public final class PoseStack {
    private int depth;

    public void pushPose() { depth++; }
    public void popPose() { if (depth-- == 0) throw new IllegalStateException("Pose stack underflow"); }
    public void translate(double x, double y, double z) {}
    public void scale(float x, float y, float z) {}
    public void mulPose(float radians) {}
}
