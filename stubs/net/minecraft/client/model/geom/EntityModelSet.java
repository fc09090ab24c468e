// Stand-in for Minecraft 1.21.1's EntityModelSet: every layer bakes to an empty part.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(); }
}
