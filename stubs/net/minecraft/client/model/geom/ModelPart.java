// Stand-in for Minecraft 1.21.1's ModelPart: visibility and named children; drawing does nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public final class ModelPart {
    public boolean visible = true;
    public float xRot;
    private final Map<String, ModelPart> children = new HashMap<>();

    public ModelPart getChild(String name) { return children.computeIfAbsent(name, n -> new ModelPart()); }
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {}
}
