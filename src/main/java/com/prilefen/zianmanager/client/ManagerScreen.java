/*
 * Builds a generic form from a server JSON page: info lines from optional points, zone, entries
 * and review, one edit box per field in one or two columns, and the action buttons plus close in a
 * grid at most three wide. Typed values are kept in values by field id; any action sends all of
 * them under the page's token and then disables the buttons until a new page arrives. init lays
 * the boxes out and renderCanvas repeats the same formula to draw each label above its box, so the
 * two must change together.
 */
package com.prilefen.zianmanager.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The generic admin page: an edit box per field and a button per action. A button sends the
 * page's token, its action id and every field's current value.
 */
public final class ManagerScreen extends ManagerThemedScreen {
    /**
     * Each field row is 32 px: the label, then the box 10 px lower; at most three buttons share a
     * row.
     */
    private static final int ROW = 32, PER_ROW = 3;
    private final JsonObject data;
    /** Typed values by field id, kept across resizes. */
    private final LinkedHashMap<String, String> values;
    /**
     * Built once in the constructor; each line adds 10 px to the panel height.
     */
    private final List<String> info = new ArrayList<>();
    /**
     * Fixed at construction and reused by init on every resize.
     */
    private final int columns, rows, actionRows;
    /** The action armed by a first click on "remove"; the second click sends it. */
    private String armed = "";
    private boolean sent;
    private int left, top, w, h;

    public ManagerScreen(JsonObject data) {
        super(Component.literal(data.get("title").getAsString()));
        this.data = data;
        values = fieldValues(data);
        // Blank points text is shown as "ninguno".
        if (data.has("points")) info.add("Puntos: " + (data.get("points").getAsString().isBlank() ? "ninguno" : data.get("points").getAsString()));
        if (data.has("zone")) {
            JsonObject zone = data.getAsJsonObject("zone");
            info.add("Zona: " + corner(zone.getAsJsonObject("first")) + " → " + corner(zone.getAsJsonObject("second")) + " · " + zone.get("dimension").getAsString());
        }
        if (data.has("entries")) info.add("Entradas: " + data.getAsJsonArray("entries").size());
        if (data.has("review")) info.add("En revisión: " + data.getAsJsonArray("review").size());
        // More than eight fields use two columns: 9 fields give 2 columns and (9 + 1) / 2 = 5
        // rows.
        columns = values.size() > 8 ? 2 : 1;
        rows = (values.size() + columns - 1) / columns;
        // The close button shares the grid with the page's actions.
        actionRows = (data.getAsJsonArray("actions").size() + PER_ROW) / PER_ROW;
    }

    private static String corner(JsonObject point) {
        return "(" + point.get("x").getAsInt() + ", " + point.get("y").getAsInt() + ", " + point.get("z").getAsInt() + ")";
    }

    private void send(String operation) {
        JsonObject fields = new JsonObject();
        values.forEach(fields::addProperty);
        action(data, operation, fields);
        // The token acts once; the server answers with a new page.
        sent = true;
        rebuildWidgets();
    }

    @Override protected void init() {
        // The height adds a 54 px header, 10 px per info line, 32 px per field row, 24 px per
        // action row and a 6 px margin.
        h = 54 + info.size() * 10 + rows * ROW + actionRows * 24 + 6;
        fitViewport(660, h + 24);
        w = Math.min(640, width - 20);
        left = (width - w) / 2; top = (height - h) / 2;
        // Fields fill column by column: n / rows picks the column and n % rows the row, so with 5
        // rows field 7 goes to column 1, row 2.
        int column = (w - 24 - (columns - 1) * 12) / columns, y0 = top + 48 + info.size() * 10, n = 0;
        for (JsonElement element : data.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String id = field.get("id").getAsString();
            var box = new EditBox(font, left + 12 + (n / rows) * (column + 12), y0 + (n % rows) * ROW + 10, column, 18,
                    Component.literal(field.get("label").getAsString()));
            box.setMaxLength(8192);
            box.setValue(values.get(id));
            // values follows every keystroke, so send and rebuilds use the typed text.
            box.setResponder(v -> values.put(id, v));
            addRenderableWidget(box);
            n++;
        }
        var actions = data.getAsJsonArray("actions");
        // per is the smaller of three and the button count, so a page with one action spreads its
        // two buttons across the full width.
        int count = actions.size() + 1, per = Math.min(PER_ROW, count), bw = (w - 24 - (per - 1) * 6) / per, ay = y0 + rows * ROW + 4;
        for (int i = 0; i < count; i++) {
            int x = left + 12 + (i % per) * (bw + 6), y = ay + (i / per) * 24;
            if (i == actions.size()) { addRenderableWidget(themed(x, y, bw, 20, Component.literal("Cerrar"), b -> onClose())); break; }
            String id = actions.get(i).getAsJsonObject().get("id").getAsString(), label = actions.get(i).getAsJsonObject().get("label").getAsString();
            // Only "remove" needs two clicks; any other action, or the second click on an armed
            // remove, sends at once.
            addRenderableWidget(themed(x, y, bw, 20, Component.literal(armed.equals(id) ? "Confirmar: " + label : label), b -> {
                // Removal takes two clicks, as in the trade editor.
                if (id.equals("remove") && !armed.equals(id)) { armed = id; rebuildWidgets(); } else send(id);
            })).active = !sent;
        }
    }

    @Override protected void renderCanvas(GuiGraphics g, int mx, int my, float partial) {
        panel(g, left, top, w, h);
        String notice = sent ? "Esperando respuesta del servidor…" : data.get("notice").getAsString();
        g.drawString(font, font.plainSubstrByWidth(notice, w - 24), left + 12, top + 32, 0xFFAAAAAA);
        for (int i = 0; i < info.size(); i++) g.drawString(font, font.plainSubstrByWidth(info.get(i), w - 24), left + 12, top + 46 + i * 10, 0xFFDDDDDD);
        // Same formula as init, so each label lands 10 px above its box.
        int column = (w - 24 - (columns - 1) * 12) / columns, y0 = top + 48 + info.size() * 10, n = 0;
        for (JsonElement field : data.getAsJsonArray("fields")) {
            g.drawString(font, font.plainSubstrByWidth(field.getAsJsonObject().get("label").getAsString(), column),
                    left + 12 + (n / rows) * (column + 12), y0 + (n % rows) * ROW, 0xFFF2C14E);
            n++;
        }
        renderWidgets(g, mx, my, partial);
    }
}
