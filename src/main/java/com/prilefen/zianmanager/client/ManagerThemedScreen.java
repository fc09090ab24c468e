package com.prilefen.zianmanager.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.ManagerNetwork;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** The manager's dark and gold look: themed buttons and the titled panel. */
public abstract class ManagerThemedScreen extends ResponsiveScreen {
    protected ManagerThemedScreen(Component title) { super(title); }

    public static Button themed(int x, int y, int w, int h, Component text, Button.OnPress press) {
        return new Themed(x, y, w, h, text, press);
    }

    /** A page's editable fields, id to value, in the page's order. */
    protected static LinkedHashMap<String, String> fieldValues(JsonObject page) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (JsonElement field : page.getAsJsonArray("fields"))
            values.put(field.getAsJsonObject().get("id").getAsString(), field.getAsJsonObject().get("value").getAsString());
        return values;
    }

    /** Sends an operation of the page, under the page's token, to the server. */
    protected static void action(JsonObject page, String operation, JsonObject json) {
        PacketDistributor.sendToServer(new ManagerNetwork.Action(UUID.fromString(page.get("token").getAsString()), operation, json.toString()), new CustomPacketPayload[0]);
    }

    /** Background, gold top rule and the screen title centred in the top 30 px. */
    protected void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF181818);
        g.fill(x, y, x + w, y + 3, 0xFFF2C14E);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF433C2A);
        g.drawCenteredString(font, font.plainSubstrByWidth(title.getString(), w - 24), x + w / 2, y + 12, 0xFFF2C14E);
    }

    private static final class Themed extends Button {
        Themed(int x, int y, int w, int h, Component text, OnPress press) { super(x, y, w, h, text, press, DEFAULT_NARRATION); }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            var font = Minecraft.getInstance().font;
            int x = getX(), y = getY();
            g.fill(x, y, x + width, y + height, active ? 0xFF77623A : 0xFF3A3A3A);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, active && isHoveredOrFocused() ? 0xFF3A3326 : 0xFF242424);
            String text = getMessage().getString();
            // Labels wider than the button are cut with an ellipsis.
            if (font.width(text) > width - 8) text = font.plainSubstrByWidth(text, width - 8 - font.width("…")) + "…";
            g.drawCenteredString(font, text, x + width / 2, y + (height - 8) / 2, active ? 0xFFF7E2AC : 0xFF808080);
        }
    }
}
