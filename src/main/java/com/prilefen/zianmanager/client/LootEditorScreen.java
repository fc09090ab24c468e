/*
 * Edits a loot table page sent by the server as JSON: id, rolls and the independent flag, entries
 * six per page, and up to three review claims with part, decision and evidence boxes. Every action
 * sends the typed fields plus operation-specific extras under the page's token, then sets sent,
 * which disables the actions until the server sends a new page. Entry values are edited in
 * LootValueScreen, whose callback returns here and builds the request. Selection, page, claim and
 * armed state live in fields so rebuildWidgets keeps them.
 */
package com.prilefen.zianmanager.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The loot table page: id, rolls and the independent switch, the entries (quantity and weight
 * through LootValueScreen), and the claims left in review.
 */
public final class LootEditorScreen extends ManagerThemedScreen {
    /**
     * Entries per page; the rows are 22 px apart, starting at top + 96.
     */
    private static final int PAGE = 6;
    private final JsonObject data;
    /** The page's fields (id, rolls, independent) as typed. */
    private final LinkedHashMap<String, String> values;
    /**
     * These are the page's own arrays, or empty ones when the page lacks the key, so size checks
     * never meet null.
     */
    private final JsonArray entries, review;
    /**
     * selected and claim stay -1 until a row is clicked; selected is an index into all entries,
     * not a slot on the current page.
     */
    private int selected = -1, page, claim = -1, left, top, w, h;
    /** The selected entry's weight; LootValueScreen copies it and writes it back only on Apply. */
    private String weight = "";
    /**
     * part and decision start as "0" and "delivered"; armed holds the id of a removal waiting for
     * its second click, or is empty.
     */
    private String part = "0", decision = "delivered", evidence = "", armed = "";
    /**
     * Once true, every action button and the external-table button stay inactive and the notice
     * switches to waiting.
     */
    private boolean sent;

    public LootEditorScreen(JsonObject data) {
        super(Component.literal(data.get("title").getAsString()));
        this.data = data;
        values = fieldValues(data);
        entries = data.has("entries") ? data.getAsJsonArray("entries") : new JsonArray();
        review = data.has("review") ? data.getAsJsonArray("review") : new JsonArray();
    }

    public String selectedWeight() { return weight; }
    public void selectedWeight(String weight) { this.weight = weight; }
    /**
     * A missing key or any text other than "true" (case ignored) reads as false.
     */
    public boolean independent() { return Boolean.parseBoolean(values.getOrDefault("independent", "false")); }

    private JsonObject entry(int index) { return entries.get(index).getAsJsonObject(); }
    /**
     * Drops trailing zeros and exponents, e.g. 2.50 becomes "2.5" and 1E+1 becomes "10".
     */
    private static String number(JsonElement value) { return value.getAsBigDecimal().stripTrailingZeros().toPlainString(); }

    /**
     * Fields go in first and extras after, so an extra with the same key as a field replaces the
     * typed value.
     */
    private void send(String operation, JsonObject extra) {
        JsonObject j = new JsonObject();
        values.forEach(j::addProperty);
        extra.entrySet().forEach(e -> j.add(e.getKey(), e.getValue()));
        action(data, operation, j);
        // The token acts once; the server answers with a new page.
        sent = true;
        // The rebuild lets the buttons pick up the new sent state.
        rebuildWidgets();
    }

    /** Opens the value screen; Apply comes back here and sends the operation. */
    private void value(boolean external, String min, String max, String operation, String... keys) {
        // The callback gets the two values typed in LootValueScreen and puts this screen back
        // before building the request.
        minecraft.setScreen(new LootValueScreen(this, external, min, max, (a, b) -> {
            minecraft.setScreen(this);
            // An empty external table id keeps the table's own items: nothing to send.
            if (external && a.isBlank()) return;
            JsonObject extra = new JsonObject();
            // With an entry selected, every operation except add_table carries the entry's whole
            // current state; for "entry" the min and max keys then overwrite these with the new
            // values while weight stays.
            if (selected >= 0 && !operation.equals("add_table")) {
                extra.addProperty("index", selected);
                extra.addProperty("min", number(entry(selected).get("min")));
                extra.addProperty("max", number(entry(selected).get("max")));
                extra.addProperty("weight", weight);
            }
            // Only the named keys are filled: add_table names "table" alone, so b is not sent.
            extra.addProperty(keys[0], a);
            if (keys.length > 1) extra.addProperty(keys[1], b);
            send(operation, extra);
        }));
    }

    private void press(String id) {
        JsonObject extra = new JsonObject();
        switch (id) {
            case "add_table" -> value(true, "", "", id, "table");
            // The "entry" button is active only with an entry selected, so entry(selected) has an
            // index here.
            case "entry" -> value(false, number(entry(selected).get("min")), number(entry(selected).get("max")), id, "min", "max");
            case "resolve" -> {
                // The claim id is the text before the first " · " of the review line, e.g. "c1 · 3
                // items" gives "c1".
                extra.addProperty("claim", review.get(claim).getAsString().split(" · ")[0]);
                extra.addProperty("index", part); extra.addProperty("decision", decision); extra.addProperty("evidence", evidence);
                send(id, extra);
            }
            case "remove", "remove_entry" -> {
                // Removal takes two clicks, as in the trade editor.
                if (!armed.equals(id)) { armed = id; rebuildWidgets(); return; }
                // Only remove_entry names an entry; "remove" sends just the fields.
                if (id.equals("remove_entry")) extra.addProperty("index", selected);
                send(id, extra);
            }
            // Any other action id sends only the fields.
            default -> send(id, extra);
        }
    }

    /**
     * Each change of the text goes straight to responder, so the typed value survives rebuilds.
     */
    private EditBox box(int x, int y, int width, String label, String value, Consumer<String> responder) {
        var box = new EditBox(font, x, y, width, 18, Component.literal(label));
        box.setMaxLength(256);
        box.setValue(value);
        box.setResponder(responder);
        return addRenderableWidget(box);
    }

    @Override protected void init() {
        fitViewport(680, 470);
        // The panel is at most 640 wide and keeps 12 px to each screen edge, with a fixed height
        // of 426.
        w = Math.min(640, width - 24); h = 426;
        left = (width - w) / 2; top = (height - h) / 2;
        box(left + 12, top + 54, 200, "ID", values.get("id"), v -> values.put("id", v));
        box(left + 224, top + 54, 60, "Tiradas", values.get("rolls"), v -> values.put("rolls", v));
        addRenderableWidget(themed(left + 296, top + 53, 160, 20, Component.literal("Independiente: " + (independent() ? "sí" : "no")),
                b -> { values.put("independent", String.valueOf(!independent())); rebuildWidgets(); }));
        // Clamps the page after entries shrink: 13 entries give a last page of (13 - 1) / 6 = 2,
        // and none give (-1) / 6 = 0 in integer division.
        page = Math.min(page, Math.max(0, (entries.size() - 1) / PAGE));
        // Shows indices page * 6 up to the smaller of size and page * 6 + 6; i % PAGE is the row's
        // slot on the page.
        for (int i = page * PAGE; i < Math.min(entries.size(), (page + 1) * PAGE); i++) {
            final int index = i;
            JsonObject row = entry(i);
            // Independent tables show the weight as a percentage; the others show it as a relative
            // weight.
            String chance = independent() ? number(row.get("weight")) + "%" : "peso " + number(row.get("weight"));
            // Clicking a row selects it, copies its weight into weight and cancels any armed
            // removal.
            addRenderableWidget(themed(left + 12, top + 96 + (i % PAGE) * 22, w - 24, 20,
                    Component.literal((selected == i ? "✓ " : "") + (i + 1) + ". " + row.get("label").getAsString() + " · "
                            + number(row.get("min")) + "–" + number(row.get("max")) + " · " + chance),
                    b -> { selected = index; weight = number(row.get("weight")); armed = ""; rebuildWidgets(); }));
        }
        addRenderableWidget(themed(left + 12, top + 230, 30, 20, Component.literal("<"), b -> { page--; rebuildWidgets(); })).active = page > 0;
        // Next is off once no entry follows this page: 12 entries on page 1 give (1 + 1) * 6 = 12,
        // which is not below 12.
        addRenderableWidget(themed(left + 48, top + 230, 30, 20, Component.literal(">"), b -> { page++; rebuildWidgets(); }))
                .active = (page + 1) * PAGE < entries.size();
        // An external table entry can point at another table; the rest of the entry is kept.
        addRenderableWidget(themed(left + 84, top + 230, 150, 20, Component.literal("Tabla externa"),
                b -> value(true, entry(selected).get("data").getAsString(), "", "entry", "table")))
                .active = !sent && selected >= 0 && entry(selected).get("kind").getAsString().equals("table");
        // Only the first three review claims get a row.
        for (int i = 0; i < Math.min(3, review.size()); i++) {
            final int index = i;
            addRenderableWidget(themed(left + 12, top + 270 + i * 22, w - 24, 20,
                    Component.literal((claim == i ? "✓ " : "") + review.get(i).getAsString()), b -> { claim = index; rebuildWidgets(); }));
        }
        box(left + 12, top + 348, 60, "Parte", part, v -> part = v);
        box(left + 84, top + 348, 140, "Decisión", decision, v -> decision = v);
        box(left + 236, top + 348, w - 248, "Evidencia", evidence, v -> evidence = v);
        var actions = data.getAsJsonArray("actions");
        // Four buttons per row share w - 24 minus three 6 px gaps: w = 640 gives (616 - 18) / 4 =
        // 149.
        int per = 4, bw = (w - 24 - (per - 1) * 6) / per;
        // One slot more than the actions: the last is the close button in the same grid, after
        // which the loop stops.
        for (int i = 0; i <= actions.size(); i++) {
            int x = left + 12 + (i % per) * (bw + 6), y = top + 374 + (i / per) * 24;
            if (i == actions.size()) { addRenderableWidget(themed(x, y, bw, 20, Component.literal("Cerrar"), b -> onClose())); break; }
            String id = actions.get(i).getAsJsonObject().get("id").getAsString(), label = actions.get(i).getAsJsonObject().get("label").getAsString();
            // entry and remove_entry need a selected entry and resolve needs a selected claim; all
            // of them turn off once sent.
            boolean needs = id.equals("entry") || id.equals("remove_entry");
            addRenderableWidget(themed(x, y, bw, 20, Component.literal(armed.equals(id) ? "Confirmar: " + label : label), b -> press(id)))
                    .active = !sent && (!needs || selected >= 0) && (!id.equals("resolve") || claim >= 0);
        }
    }

    @Override protected void renderCanvas(GuiGraphics g, int mx, int my, float partial) {
        panel(g, left, top, w, h);
        String notice = sent ? "Esperando respuesta del servidor…" : data.get("notice").getAsString();
        // The notice is cut to the panel's inner width.
        g.drawString(font, font.plainSubstrByWidth(notice, w - 24), left + 12, top + 30, 0xFFAAAAAA);
        g.drawString(font, "ID", left + 12, top + 44, 0xFFF2C14E);
        g.drawString(font, "Tiradas", left + 224, top + 44, 0xFFF2C14E);
        g.drawString(font, "Entradas (" + entries.size() + ") · " + (independent() ? "probabilidad real por entrada" : "pesos relativos"),
                left + 12, top + 84, 0xFFDDDDDD);
        g.drawString(font, review.isEmpty() ? "Sin entregas en revisión" : "En revisión (" + review.size() + ")", left + 12, top + 258, 0xFFDDDDDD);
        g.drawString(font, "Parte · Decisión (delivered, cancelled, retry) · Evidencia", left + 12, top + 338, 0xFFAAAAAA);
        renderWidgets(g, mx, my, partial);
    }
}
