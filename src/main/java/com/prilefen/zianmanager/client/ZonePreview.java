package com.prilefen.zianmanager.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** The bounds of the zone whose page was opened last, outlined in the world with a HUD line. */
public final class ZonePreview {
    private static String dimension;
    private static AABB box;

    private ZonePreview() {}

    /** A zone page with bounds shows them; a zone page without any hides the preview; other pages leave it. */
    public static void accept(JsonObject json) {
        if (!json.has("type") || !json.get("type").getAsString().equals("zone")) return;
        if (!json.has("zone")) { clear(); return; }
        JsonObject zone = json.getAsJsonObject("zone"), first = zone.getAsJsonObject("first"), second = zone.getAsJsonObject("second");
        // Bounds are whole blocks, both corners included.
        box = new AABB(first.get("x").getAsDouble(), first.get("y").getAsDouble(), first.get("z").getAsDouble(),
                second.get("x").getAsDouble() + 1, second.get("y").getAsDouble() + 1, second.get("z").getAsDouble() + 1);
        dimension = zone.get("dimension").getAsString();
    }

    public static void clear() { box = null; dimension = null; }

    private static boolean shown() {
        var level = Minecraft.getInstance().level;
        return box != null && level != null && level.dimension().location().toString().equals(dimension);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !shown()) return;
        Vec3 camera = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        pose.pushPose();
        // Lines are given in world coordinates, so the pose moves to the camera's origin.
        pose.translate(-camera.x, -camera.y, -camera.z);
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), box, 0.95F, 0.76F, 0.31F, 1F);
        buffers.endBatch(RenderType.lines());
        pose.popPose();
    }

    public static void hud(RenderGuiEvent.Post event) {
        if (!shown()) return;
        String size = (int) (box.maxX - box.minX) + "×" + (int) (box.maxY - box.minY) + "×" + (int) (box.maxZ - box.minZ);
        event.getGuiGraphics().drawString(Minecraft.getInstance().font, "Zona: " + size + " desde (" + (int) box.minX + ", "
                + (int) box.minY + ", " + (int) box.minZ + ")", 4, 4, 0xFFF2C14E);
    }
}
