// Stand-in for Minecraft 1.21.1's TridentModel: drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class TridentModel {
    public TridentModel(ModelPart root) {}

    /**
     * Minecraft's trident model uses entitySolid, not entityCutoutNoCull.
     */
    public RenderType renderType(ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay) {}
}
