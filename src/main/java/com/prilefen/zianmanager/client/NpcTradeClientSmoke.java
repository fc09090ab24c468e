/*
 * Runs a scripted visual check on client ticks, only when an environment variable is "true" and
 * the game directory is a dedicated profile. It steps through nine stages sharing the static stage
 * and tick counters. Each stage opens a screen, waits 25 ticks and saves a screenshot. Stages 0–5
 * alternate the trade editor (even) and a live trade menu screen (odd) at GUI scales 2, 3 and 4.
 * Stages 6–8 show three pages of the skin catalog at scale 2. After the last capture it writes a
 * pass file and stops the client; any throwable instead writes a failure file and stops.
 */
package com.prilefen.zianmanager.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.ManagerEquipment;
import com.prilefen.zianmanager.NpcTradeMenu;
import com.prilefen.zianmanager.NpcTrading;
import com.prilefen.zianmanager.ZianManager;
import com.prilefen.zianmanager.core.NpcSkins;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Visual self-test that cycles trade screens and skin catalogs, capturing screenshots. */
public final class NpcTradeClientSmoke {
    /**
     * stage -1 means nothing has been opened yet; ticks counts ticks since the last capture.
     */
    private static int stage = -1, ticks;

    public static void register() {
        // The tick listener exists only when the variable is exactly "true".
        if ("true".equals(System.getenv("ZIAN_NPC_TRADE_CLIENT_SMOKE")))
            NeoForge.EVENT_BUS.addListener(NpcTradeClientSmoke::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Waits while a loading overlay is shown or no screen is open yet.
        if (mc.getOverlay() != null || mc.screen == null) return;
        try {
            // Refuses to run outside a directory whose path contains the marker, because the check
            // changes options and stops the client.
            if (!mc.gameDirectory.toPath().toAbsolutePath().toString().contains("npc-trade-client-smoke"))
                throw new IllegalStateException("Isolated client profile required");
            // Turns off pausing on lost focus, so the screen under test keeps running when the
            // window is not focused.
            mc.options.pauseOnLostFocus = false;
            // The first eligible tick only opens stage 0 and takes no capture.
            if (stage < 0) {
                stage = 0;
                open(mc);
                return;
            }
            // Gives each screen 25 ticks to settle, then resets the counter for the next stage.
            if (++ticks < 25) return;
            ticks = 0;
            // stage / 2 maps stages 0–5 to scales 2,2,3,3,4,4; if the applied scale differs, the
            // check fails instead of capturing the wrong size.
            if (stage < 6 && (int) mc.getWindow().getGuiScale() != 2 + stage / 2)
                throw new IllegalStateException("GUI scale was clamped");
            // Saves the capture as npc-<stage>.png, and the callback logs the resulting message.
            Screenshot.grab(mc.gameDirectory, "npc-" + stage + ".png", mc.getMainRenderTarget(),
                    c -> ZianManager.LOGGER.info("NPC client capture {}", c.getString()));
            // Stages 0 to 8 are captured; once stage 8 is captured the counter reaches 9 and the
            // pass file is written.
            if (++stage < 9) open(mc);
            else {
                Files.writeString(
                        mc.gameDirectory.toPath().resolve("npc-client-pass.txt"),
                        "PASS: trade/editor GUI at native scales 2,3,4; 27 supplied skins with front/back baked classic/slim player models.\n");
                mc.stop();
            }
        } catch (Throwable error) {
            ZianManager.LOGGER.error("NPC client visual smoke failed", error);
            try {
                // The failure file is best effort; if writing it fails, that is ignored so the
                // client still stops.
                Files.writeString(
                        mc.gameDirectory.toPath().resolve("npc-client-failed.txt"), error.toString());
            } catch (Exception ignored) {
            }
            mc.stop();
        }
    }

    private static void open(Minecraft mc) {
        // Stages 6, 7 and 8 map to catalog pages 0, 1 and 2.
        if (stage >= 6) {
            mc.options.guiScale().set(2);
            mc.resizeDisplay();
            mc.setScreen(new SkinCatalog(stage - 6));
            return;
        }
        // resizeDisplay applies the new scale before the screen is created, so its init sees the
        // scaled size.
        mc.options.guiScale().set(2 + stage / 2);
        mc.resizeDisplay();
        if (stage % 2 == 0) {
            var d = new JsonObject();
            d.addProperty("type", "npc_trades");
            // A fresh random token is used each run.
            d.addProperty("token", UUID.randomUUID().toString());
            d.addProperty("title", "Comercio · Herrero del reino");
            d.addProperty("notice", "Solo administradores configuran las ofertas");
            d.addProperty("draft", "3 pagos → 2 recompensas");
            var rows = new JsonArray();
            // Eight identical rows exercise the list layout.
            for (int i = 0; i < 8; i++) rows.add("4 × Hierro bruto + 1 × Diamante + 1 × Llave → 2 × Oro + 1 × Martillo");
            d.add("offers", rows);
            var icons = new JsonArray();
            // The eight positions fill the draft slots; each AIR entry becomes an empty JSON
            // object, which gives an empty slot.
            for (var item : List.of(
                    Items.RAW_IRON, Items.DIAMOND, ManagerEquipment.item("common_key"), Items.AIR,
                    Items.GOLD_INGOT, ManagerEquipment.item("blue_hammer"), Items.AIR, Items.AIR)) {
                var icon = new JsonObject();
                if (item != Items.AIR) {
                    icon.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
                    icon.addProperty("name", item.getDescription().getString());
                    // Raw iron gets count 4 and every other item gets 1.
                    icon.addProperty("count", item == Items.RAW_IRON ? 4 : 1);
                }
                icons.add(icon);
            }
            d.add("draftSlots", icons);
            mc.setScreen(new NpcTradesEditor(d));
        } else {
            var inventory = new Inventory(null);
            var row = new NpcTrading.Stacks(
                    List.of(new ItemStack(Items.RAW_IRON, 4), new ItemStack(Items.DIAMOND), new ItemStack(ManagerEquipment.item("common_key"))),
                    List.of(new ItemStack(Items.GOLD_INGOT, 2), new ItemStack(ManagerEquipment.item("blue_hammer"))));
            // All eight rows share the same row and label.
            var rows = Collections.nCopies(8, row);
            var labels =
                    Collections.nCopies(8, "4 Hierro + 2 materiales → Oro + Martillo");
            var menu = new NpcTradeMenu(1, inventory, null, 0L, rows, labels);
            // An anonymous wrapper hosts the NpcTradeScreen as a child and forwards init and
            // render to it, so the menu is drawn without opening it as the active container
            // screen.
            mc.setScreen(new Screen(Component.literal("Vista del comerciante")) {
                private final NpcTradeScreen child =
                        new NpcTradeScreen(menu, inventory, Component.literal("Herrero del reino"));

                @Override
                protected void init() {
                    // The child is sized to the wrapper's width and height each time the wrapper
                    // is initialised.
                    child.init(minecraft, width, height);
                }

                @Override
                public void render(GuiGraphics g, int mx, int my, float partial) {
                    child.render(g, mx, my, partial);
                }
            });
        }
    }

    /**
     * Draws one page of up to nine skins in a 3×3 grid, rendering each with the classic or slim
     * player model seen from the front and the back.
     */
    private static final class SkinCatalog extends ManagerThemedScreen {
        private final int page;
        private PlayerModel<LivingEntity> slim, classic;

        SkinCatalog(int page) {
            super(Component.literal("Skins · modelos nativos · " + (page + 1) + "/3"));
            this.page = page;
        }

        @Override
        protected void init() {
            fitViewport(920, 610);
            var models = minecraft.getEntityModels();
            // The models are baked again every time init runs.
            classic = new PlayerModel<>(models.bakeLayer(ModelLayers.PLAYER), false);
            slim = new PlayerModel<>(models.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }

        @Override
        protected void renderCanvas(GuiGraphics g, int mx, int my, float partial) {
            int x = (width - 900) / 2, y = (height - 590) / 2;
            panel(g, x, y, 900, 590);
            // Keeps heraldo_real plus the 26 ids in the full-string regex, 27 ids in all, in
            // NpcSkins.ALL order.
            var skins = NpcSkins.ALL.stream()
                    .filter(s -> s.id().equals("heraldo_real") || s.id().matches("alaric_zafiro|soren_hielo|nyx_umbral|iris_prismatica|kael_invierno|elian_alba|darian_roble|varek_carmesi|liora_arena|vigia_sculk|morgana_cosecha|heraldo_vacio|sombra_violeta|centinela_carmesi|nadir_medianoche|guardia_cobalto|serafina_nieves|lucien_ocaso|mika_rosada|espectro_sculk|ignis_brasero|noir_eclipse|silas_obsidiana|amelia_flores|sol_ambar|magnus_cobre"))
                    .toList();
            // Page p shows indices 9p to 9p+8, so 27 skins fill pages 0 to 2.
            for (int i = page * 9; i < Math.min(skins.size(), (page + 1) * 9); i++) {
                var skin = skins.get(i);
                // Column = local index % 3 at 295px and row = local index / 3 at 178px. For
                // example, i = 13 on page 1 is local index 4, which gives column 1 and row 1, so
                // bx = x+307 and by = y+220.
                int bx = x + 12 + ((i - page * 9) % 3) * 295, by = y + 42 + ((i - page * 9) / 3) * 178;
                g.drawString(font, skin.name(), bx, by, 0xFFF2C14E);
                g.drawString(font, skin.slim() ? "Brazos delgados" : "Brazos gruesos", bx + 125, by + 25, 0xFFBBBBBB);
                avatar(g, skin, bx + 46, by + 64, false);
                avatar(g, skin, bx + 102, by + 64, true);
            }
        }

        private void avatar(GuiGraphics g, NpcSkins.Skin skin, int x, int y, boolean back) {
            var pose = g.pose();
            pose.pushPose();
            // z = 200 draws the model in front of the panel.
            pose.translate(x, y, 200F);
            pose.scale(52F, 52F, 52F);
            // Front and back views differ by a 180° turn about the vertical axis.
            pose.mulPose(Axis.YP.rotationDegrees(back ? 0F : 180F));
            var buffers = minecraft.renderBuffers().bufferSource();
            var model = skin.slim() ? slim : classic;
            // Inventory-style entity lighting is used for the model, then item lighting is
            // restored after drawing.
            Lighting.setupForEntityInInventory();
            // The texture path comes from the skin id; 15728880 is the packed full-bright light
            // value.
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(
                    ResourceLocation.fromNamespaceAndPath("zianmanager", "textures/entity/npcs/" + skin.id() + ".png"))),
                    15728880, OverlayTexture.NO_OVERLAY);
            // Flushes the batch now, while this pose and lighting are still in effect.
            buffers.endBatch();
            pose.popPose();
            Lighting.setupFor3DItems();
        }
    }
}
