/*
 * Draws each dialogue NPC with the player model, choosing each frame between a classic-arm and a
 * slim-arm model by the slim flag of the skin NpcSkins returns for the NPC. The texture path comes
 * from that same skin's id, so the model and the texture always match.
 */
package com.prilefen.zianmanager.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.prilefen.zianmanager.ManagerNpcs;
import com.prilefen.zianmanager.core.NpcSkins;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** The dialogue NPC as a player wearing its NpcSkins skin; slim skins get the slim arms. */
public final class DialogueNpcRenderer extends LivingEntityRenderer<ManagerNpcs.DialogueNpc, PlayerModel<ManagerNpcs.DialogueNpc>> {
    /**
     * Both models are baked once in the constructor; render only changes which one the inherited
     * model field points at.
     */
    private final PlayerModel<ManagerNpcs.DialogueNpc> classic, slim;

    public DialogueNpcRenderer(EntityRendererProvider.Context context) {
        // The superclass starts with the classic model and a shadow radius of 0.5.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        // Keeping the constructor's model lets render restore it after a slim NPC has changed the
        // shared field.
        classic = model;
        slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override public void render(ManagerNpcs.DialogueNpc npc, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // The choice must come before super.render, which draws whatever model holds; because it
        // is reset every frame, a classic NPC drawn after a slim one does not keep slim arms.
        model = NpcSkins.get(npc.skin()).slim() ? slim : classic;
        super.render(npc, yaw, partialTick, pose, buffers, light);
    }

    /** Unknown skins fall back to the catalog's first skin. */
    @Override public ResourceLocation getTextureLocation(ManagerNpcs.DialogueNpc npc) {
        // A skin with id "guard" would give zianmanager:textures/entity/npcs/guard.png.
        return ResourceLocation.fromNamespaceAndPath("zianmanager", "textures/entity/npcs/" + NpcSkins.get(npc.skin()).id() + ".png");
    }
}
