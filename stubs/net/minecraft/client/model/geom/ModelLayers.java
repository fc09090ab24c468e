// Stand-in for Minecraft 1.21.1's ModelLayers: the layers this mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player"), PLAYER_SLIM = main("player_slim"), TRIDENT = main("trident"),
            CHEST = main("chest");

    private ModelLayers() {}

    private static ModelLayerLocation main(String path) { return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), "main"); }
}
