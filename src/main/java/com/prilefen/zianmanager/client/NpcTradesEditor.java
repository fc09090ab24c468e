/*
 * Editor for an NPC's trade offers built from a JSON snapshot carrying title, token, offers,
 * draft, notice and optional draftSlots. It lists offers four per page as selectable buttons,
 * removes one only after a second confirming click, and offers buttons to prepare a draft from the
 * inventory or save it. Each action goes to the server as a ManagerNetwork.Action with the
 * snapshot token, an op name and the selected index, after which the widgets are cleared. The
 * draft is shown as a nine-slot strip: four payments, an arrow separator, and four rewards.
 */
package com.prilefen.zianmanager.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilefen.zianmanager.ManagerNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Multi-slot trade-desk editor that shows the prepared payments in slots 1-4 and the rewards in 6-9. */
public final class NpcTradesEditor extends ManagerThemedScreen {
    /**
     * Snapshot read on every init and render; it is not updated by this class.
     */
    private final JsonObject data;
    private int page;
    /**
     * -1 means no offer is selected, which keeps the remove button disabled.
     */
    private int selected = -1;
    /**
     * Panel bounds in canvas units, recomputed in each init.
     */
    private int left, top, w, h;
    /**
     * Set by the first click on remove and cleared by choosing another offer, so removal always
     * takes two clicks on the same selection.
     */
    private boolean confirm;
    public NpcTradesEditor(JsonObject data) { super(Component.literal(data.get("title").getAsString())); this.data = data; }

    private void send(String op) {
        // The payload always carries the selected index, which is -1 for prepare or add when
        // nothing is selected.
        JsonObject j = new JsonObject(); j.addProperty("index", selected);
        PacketDistributor.sendToServer(new ManagerNetwork.Action(UUID.fromString(data.get("token").getAsString()), op, j.toString()), new CustomPacketPayload[0]);
        // Drops every button after sending, so this instance can't send the same action twice.
        clearWidgets();
    }
    @Override protected void init() {
        // Called first because it replaces width and height with canvas sizes used just below.
        fitViewport(680, 450);
        // Panel is capped at 610 by 400 and keeps 12 pixels of margin on each side on smaller
        // canvases.
        w = Math.min(610, width - 24); h = Math.min(400, height - 24);
        left = (width - w) / 2; top = (height - h) / 2;
        JsonArray rows = data.getAsJsonArray("offers");
        for (int i = page * 4; i < Math.min(rows.size(), page * 4 + 4); i++) {
            final int index = i;
            addRenderableWidget(themed(left + 12, top + 87 + (i % 4) * 24, w - 24, 21,
                    Component.literal((selected == i ? "✓ " : "") + (i + 1) + ". " + rows.get(i).getAsString()),
                    b -> { selected = index; confirm = false; rebuildWidgets(); }));
        }
        addRenderableWidget(themed(left + 12, top + h - 178, 30, 20, Component.literal("<"),
                b -> { page--; rebuildWidgets(); })).active = page > 0;
        addRenderableWidget(themed(left + 48, top + h - 178, 30, 20, Component.literal(">"),
                b -> { page++; rebuildWidgets(); })).active = (page + 1) * 4 < rows.size();
        addRenderableWidget(themed(left + 84, top + h - 178, w - 96, 20,
                Component.literal(confirm ? "Confirmar quitar oferta " + (selected + 1) : "Quitar seleccionada"), b -> {
            // The first click only arms confirm and relabels the button; the second sends
            // trade_remove for the selected index.
            if (confirm) send("trade_remove"); else { confirm = true; rebuildWidgets(); }
        })).active = selected >= 0;
        addRenderableWidget(themed(left + 12, top + h - 60, (w - 30) / 2, 22,
                Component.literal("Preparar desde inventario"), b -> send("trade_prepare")));
        addRenderableWidget(themed(left + 18 + (w - 30) / 2, top + h - 60, (w - 30) / 2, 22,
                Component.literal("Guardar oferta preparada"), b -> send("trade_add"))).active = !data.get("draft").getAsString().isBlank() && rows.size() < 64;
        addRenderableWidget(themed(left + w - 90, top + h - 30, 78, 20, Component.literal("Cerrar"), b -> onClose()));
    }

    @Override protected void renderCanvas(GuiGraphics g, int mx, int my, float partial) {
        panel(g, left, top, w, h);
        g.drawString(font, "Ranuras 1–4: pagos · 5: separador · 6–9: recompensas", left + 12, top + 35, 0xFFDDDDDD);
        g.drawString(font, "La cantidad es la de cada pila; las ranuras vacías se ignoran.", left + 12, top + 48, 0xFFDDDDDD);
        g.drawString(font, "Configurar no consume objetos. Existencias ilimitadas.", left + 12, top + 61, 0xFFF2C14E);
        g.drawString(font, font.plainSubstrByWidth(data.get("notice").getAsString(), w - 24), left + 12, top + 74, 0xFFAAAAAA);
        g.drawString(font, "Oferta preparada: pagos → recompensas", left + 12, top + h - 145, 0xFFF2C14E);
        // Nine 18-pixel slots at a 28-pixel pitch span 252 pixels, so bx centres the strip in the
        // panel.
        int bx = left + (w - 252) / 2, by = top + h - 125;
        for (int i = 0; i < 9; i++) {
            int x = bx + i * 28;
            g.fill(x - 1, by - 1, x + 19, by + 19, i == 4 ? 0xFFF2C14E : 0xFF77623A);
            g.fill(x, by, x + 18, by + 18, 0xFF292929);
            g.drawCenteredString(font, i == 4 ? "│" : String.valueOf(i + 1), x + 9, by + 22, 0xFFBBBBBB);
            if (i == 4) { g.drawCenteredString(font, "→", x + 9, by + 5, 0xFFF2C14E); continue; }
            // Maps strip slots to draftSlots entries: slots 0–3 use 0–3, slots 5–8 use 4–7, and
            // slot 4 is the separator.
            int at = i < 4 ? i : i - 1;
            // A missing or short draftSlots array leaves the remaining slots empty.
            if (data.has("draftSlots") && at < data.getAsJsonArray("draftSlots").size()) {
                JsonObject icon = data.getAsJsonArray("draftSlots").get(at).getAsJsonObject();
                // Entries without an id are drawn as empty slots.
                if (icon.has("id")) {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(icon.get("id").getAsString()));
                    ItemStack stack = new ItemStack(item, icon.get("count").getAsInt());
                    g.renderItem(stack, x + 1, by + 1);
                    g.renderItemDecorations(font, stack, x + 1, by + 1);
                    // The tooltip shows only while the mouse is inside this 18-pixel slot.
                    if (mx >= x && mx < x + 18 && my >= by && my < by + 18)
                        g.renderTooltip(font, Component.literal(icon.get("name").getAsString()), mx, my);
                }
            }
        }
        // Widgets are drawn last, so buttons sit on top of the panel and the strip.
        renderWidgets(g, mx, my, partial);
    }
}
