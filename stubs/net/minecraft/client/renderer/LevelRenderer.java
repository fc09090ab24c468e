// Stand-in for Minecraft 1.21.1's LevelRenderer: the outline helper; drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void renderLineBox(PoseStack pose, VertexConsumer buffer, AABB box, float red, float green, float blue, float alpha) {}
}
