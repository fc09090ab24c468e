/*
 * Shows the player's reward entries from a JSON snapshot, seven per page, each as a button that
 * claims that entry unless it is marked for review. A claim sends a ManagerNetwork.Action "claim"
 * with the entry id and the snapshot token, then sets pending, which disables every claim and
 * paging button for the rest of this instance's life. "Consultar estado" sends a separate
 * "my_rewards" request without touching pending. Closing goes back to the parent screen when one
 * was given.
 */
package com.prilefen.zianmanager.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.ManagerNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Paged reward-only view where each entry is either claimable or under review. */
public final class PersonalRewardsScreen extends ManagerThemedScreen {
    private final Screen parent; public Screen parent() { return parent; }
    /**
     * pending is never cleared in this class; only a new instance lets the player claim again.
     */
    private final JsonObject data; private int page; private int left, top; private boolean pending;
    public PersonalRewardsScreen(JsonObject data, Screen parent) { super(Component.literal("Mis recompensas")); this.data = data; this.parent = parent; }
    @Override protected void init() {
        fitViewport(520, 360);
        // A fixed 460 by 320 panel centred on the canvas that fitViewport sized to at least 520 by
        // 360.
        left = (width - 460) / 2; top = (height - 320) / 2;
        JsonArray entries = data.getAsJsonArray("entries");
        // Clamps the page as entries change: 15 entries give a last page of 14/7 = 2, and 0
        // entries give page 0.
        page = Math.min(page, Math.max(0, (entries.size() - 1) / 7));
        for (int n = page * 7; n < Math.min(entries.size(), (page + 1) * 7); n++) {
            JsonObject row = entries.get(n).getAsJsonObject(); boolean review = row.get("review").getAsBoolean();
            String label = row.get("reference").getAsString() + " · " + (review ? "En revisión" : "Reclamar");
            // Rows are 27 pixels apart by position within the page: a 23-pixel button plus a
            // 4-pixel gap.
            Button button = addRenderableWidget(themed(left + 12, top + 57 + (n % 7) * 27, 436, 23, Component.literal(label), b -> {
                // Ignores a second click that arrives before the rebuild has disabled the buttons.
                if (pending) return;
                pending = true;
                JsonObject j = new JsonObject(); j.addProperty("id", row.get("id").getAsString());
                PacketDistributor.sendToServer(new ManagerNetwork.Action(UUID.fromString(data.get("token").getAsString()), "claim", j.toString()), new CustomPacketPayload[0]);
                // Rebuilds so every button is recreated under the new pending state.
                rebuildWidgets();
            }));
            // Review entries and all entries after a claim are inactive; the tooltip still
            // explains why.
            button.active = !pending && !review; button.setTooltip(Tooltip.create(Component.literal(row.get("origin").getAsString() + " · " + (review ? "Un administrador debe verificar la entrega" : "Solo se reclamará tu propio premio"))));
        }
        Button previous = addRenderableWidget(themed(left + 12, top + 254, 100, 20, Component.literal("Anterior"), b -> { page--; rebuildWidgets(); })); previous.active = page > 0 && !pending;
        Button next = addRenderableWidget(themed(left + 348, top + 254, 100, 20, Component.literal("Siguiente"), b -> { page++; rebuildWidgets(); })); next.active = (page + 1) * 7 < entries.size() && !pending;
        addRenderableWidget(themed(left + 12, top + 286, 130, 20, Component.literal("Consultar estado"), b -> PacketDistributor.sendToServer(new ManagerNetwork.Request("my_rewards", ""), new CustomPacketPayload[0])));
        addRenderableWidget(themed(left + 318, top + 286, 130, 20, Component.literal("Cerrar"), b -> onClose()));
    }
    @Override protected void renderCanvas(GuiGraphics g, int mx, int my, float f) {
        panel(g, left, top, 460, 320);
        // While pending, the waiting message replaces the server notice.
        String text = pending ? "Esperando respuesta. Consultar estado no repite la entrega." : data.get("notice").getAsString();
        // A blank notice falls back to one text for an empty list and another when entries exist.
        if (text.isBlank()) text = data.getAsJsonArray("entries").isEmpty() ? "No tienes recompensas pendientes." : "Pendientes y entregas en revisión se muestran por separado.";
        // Wraps the text to the 436-pixel content width at 10 pixels per line, then draws the
        // widgets over it.
        int y = top + 34; for (FormattedCharSequence line : font.split(Component.literal(text), 436)) { g.drawString(font, line, left + 12, y, 0xFFBBBBBB); y += 10; } renderWidgets(g, mx, my, f);
    }
    @Override public void onClose() { if (parent != null) minecraft.setScreen(parent); else super.onClose(); }
}
