package com.prilefen.zianmanager.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.core.NpcSkins;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** An NPC's words and its buttons; a button asks the server to run that button's command. */
public final class NpcDialogueScreen extends ManagerThemedScreen {
    private final JsonObject data;
    private List<FormattedCharSequence> lines = List.of();
    private int left, top, w = 440, h;

    public NpcDialogueScreen(JsonObject data) { super(Component.literal(data.get("title").getAsString())); this.data = data; }

    @Override protected void init() {
        JsonArray buttons = data.getAsJsonArray("buttons");
        // The canvas is at least 480 wide, so the panel is always 440 wide and the text can be
        // wrapped before the viewport is fitted to its height.
        lines = font.split(Component.literal(data.get("text").getAsString()), w - 76);
        int text = Math.max(44, lines.size() * 10);
        h = 46 + text + buttons.size() * 24 + 30;
        fitViewport(480, Math.max(300, h + 24));
        left = (width - w) / 2; top = (height - h) / 2;
        for (int i = 0; i < buttons.size(); i++) {
            JsonObject button = buttons.get(i).getAsJsonObject();
            addRenderableWidget(themed(left + 12, top + 42 + text + i * 24, w - 24, 20, Component.literal(button.get("label").getAsString()), b -> {
                // The token acts once, so the dialogue closes first; a trade opens its own screen.
                onClose();
                JsonObject j = new JsonObject(); j.addProperty("button", button.get("id").getAsString());
                action(data, "npc_command", j);
            }));
        }
        addRenderableWidget(themed(left + w - 90, top + h - 26, 78, 20, Component.literal("Cerrar"), b -> onClose()));
    }

    @Override protected void renderCanvas(GuiGraphics g, int mx, int my, float partial) {
        panel(g, left, top, w, h);
        NpcSkins.Skin skin = NpcSkins.get(data.get("skin").getAsString());
        // The face is the 8×8 square at (8, 8) of the 64×64 skin, drawn at 40×40.
        g.fill(left + 11, top + 33, left + 53, top + 75, 0xFF77623A);
        g.blit(ResourceLocation.fromNamespaceAndPath("zianmanager", "textures/entity/npcs/" + skin.id() + ".png"), left + 12, top + 34, 40, 40, 8, 8, 8, 8, 64, 64);
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), left + 62, top + 34 + i * 10, 0xFFDDDDDD);
        renderWidgets(g, mx, my, partial);
    }
}
