package com.prilefen.zianmanager.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.prilefen.zianmanager.ManagerBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** A crate drawn as a chest with its own texture; the lid opens when the server opens the crate. */
public final class CrateRenderer implements BlockEntityRenderer<ManagerBlocks.ChestEntity> {
    private static final ResourceLocation FALLBACK = ResourceLocation.withDefaultNamespace("textures/entity/chest/normal.png");
    /** Texture per crate block, looked up in the resource packs once; emptied on every resource reload. */
    private static final Map<Block, ResourceLocation> TEXTURES = new HashMap<>();
    private final ModelPart lid, bottom, lock;

    public CrateRenderer(BlockEntityRendererProvider.Context context) {
        ModelPart root = context.bakeLayer(ModelLayers.CHEST);
        lid = root.getChild("lid"); bottom = root.getChild("bottom"); lock = root.getChild("lock");
    }

    public static void clear() { TEXTURES.clear(); }

    private static ResourceLocation texture(Block block) {
        return TEXTURES.computeIfAbsent(block, b -> {
            var own = ResourceLocation.fromNamespaceAndPath("zianmanager", "textures/entity/crate/" + BuiltInRegistries.BLOCK.getKey(b).getPath() + ".png");
            // Packs without the crate's art show the vanilla chest.
            return Minecraft.getInstance().getResourceManager().getResource(own).isPresent() ? own : FALLBACK;
        });
    }

    /** Opens over 10 ticks, stays open while the delivery waits (30 ticks), closes over 10. */
    private static float openness(long openedAt, long gameTime, float partialTick) {
        if (openedAt == Long.MIN_VALUE) return 0F;
        float t = gameTime - openedAt + partialTick;
        float open = t < 0 ? 0 : t < 10 ? t / 10F : t < 40 ? 1 : t < 50 ? (50 - t) / 10F : 0;
        // Eased like the vanilla chest lid.
        return 1F - (1F - open) * (1F - open) * (1F - open);
    }

    @Override public void render(ManagerBlocks.ChestEntity crate, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        var state = crate.getBlockState();
        long now = crate.getLevel() == null ? 0L : crate.getLevel().getGameTime();
        pose.pushPose();
        // Turns the model about the block's centre to the crate's facing.
        pose.translate(0.5D, 0.5D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(ManagerBlocks.DungeonChest.FACING).toYRot()));
        pose.translate(-0.5D, -0.5D, -0.5D);
        lid.xRot = lock.xRot = -(openness(crate.openedAt, now, partialTick) * ((float) Math.PI / 2F));
        var buffer = buffers.getBuffer(RenderType.entityCutout(texture(state.getBlock())));
        lid.render(pose, buffer, light, overlay);
        lock.render(pose, buffer, light, overlay);
        bottom.render(pose, buffer, light, overlay);
        pose.popPose();
    }
}
