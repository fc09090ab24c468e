/*
 * Draws the tide projectile with the vanilla trident model and texture, turned by the entity's yaw
 * and pitch so it points along its flight. The rotations apply only inside a pushed pose, and the
 * base renderer's own render runs afterwards with the pose unchanged.
 */
package com.prilefen.zianmanager.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.prilefen.zianmanager.ManagerEquipment;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** The altar tide's thrown trident, drawn along its flight. */
public final class TideProjectileRenderer extends EntityRenderer<ManagerEquipment.TideProjectile> {
    /**
     * The vanilla trident texture from the minecraft namespace.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/trident.png");
    private final TridentModel model;

    public TideProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The model is baked once per renderer and reused for every projectile.
        model = new TridentModel(context.bakeLayer(ModelLayers.TRIDENT));
    }

    @Override public void render(ManagerEquipment.TideProjectile tide, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // push and pop keep the rotations on this model only, so super.render and later entities
        // get the pose unchanged.
        pose.pushPose();
        // The yaw turn comes first, then the pitch turn about the rotated Z axis; each has a fixed
        // offset of 90 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(tide.getYRot() - 90F));
        pose.mulPose(Axis.ZP.rotationDegrees(tide.getXRot() + 90F));
        // Drawn with the entity's light and no damage overlay tint.
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(TEXTURE)), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(tide, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Returns the same fixed texture for every projectile.
     */
    @Override public ResourceLocation getTextureLocation(ManagerEquipment.TideProjectile tide) { return TEXTURE; }
}
