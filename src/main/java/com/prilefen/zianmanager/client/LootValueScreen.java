/*
 * Lets the user edit either a loot entry's quantity range and weight or an optional external table
 * id, depending on the external flag. The typed text is kept in string fields by edit box
 * responders. Aplicar writes the weight back to the parent only in quantity mode, then passes min
 * and max to the apply callback. Cancelar and onClose both return to the parent screen. init
 * computes the panel geometry, and renderCanvas reuses it to place the labels and help text.
 */
package com.prilefen.zianmanager.client;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class LootValueScreen extends ManagerThemedScreen {
    private final LootEditorScreen parent;
    private final boolean external;
    private final BiConsumer<String, String> apply;
    /**
     * These hold the text exactly as typed and are never parsed here; weight starts from the
     * parent's selected weight.
     */
    private String min, max, weight;
    /**
     * Set in init and read by renderCanvas, so drawing depends on init having run first.
     */
    private int left, top, w, h;

    public LootValueScreen(
            LootEditorScreen parent,
            boolean external,
            String min,
            String max,
            BiConsumer<String, String> apply) {
        super(Component.literal(external ? "Tabla externa · Opcional" : "Cantidad del objeto"));
        this.parent = parent;
        this.external = external;
        this.min = min;
        this.max = max;
        // Weight is copied once, and edits reach the parent only through Aplicar.
        this.weight = parent.selectedWeight();
        this.apply = apply;
    }

    @Override
    protected void init() {
        fitViewport(600, 360);
        // Width is capped at 360 and keeps a 12px margin on narrow windows, so a 300px-wide window
        // gives w = 276.
        w = Math.min(360, width - 24);
        // External mode has no Máximo or chance row, so its panel is 40px shorter.
        h = external ? 154 : 194;
        left = (width - w) / 2;
        top = (height - h) / 2;
        // In quantity mode two boxes share a row: with w = 360 each is (360-30)/2 = 165 wide, and
        // the second starts at left+183, leaving a 6px gap.
        var first = new EditBox(
                font,
                left + 12,
                top + 55,
                external ? w - 24 : (w - 30) / 2,
                20,
                Component.literal(external ? "Tabla externa" : "Mínimo"));
        // Only this box gets the 128-character cap; the other two keep the EditBox default limit.
        first.setMaxLength(128);
        first.setValue(min);
        // Because responders write back to the fields, a re-init after a resize restores the typed
        // text through setValue.
        first.setResponder(v -> min = v);
        addRenderableWidget(first);
        if (!external) {
            var second = new EditBox(
                    font,
                    left + 18 + (w - 30) / 2,
                    top + 55,
                    (w - 30) / 2,
                    20,
                    Component.translatableWithFallback("ui.zianmanager.7ceb88690631", "Máximo"));
            second.setValue(max);
            second.setResponder(v -> max = v);
            addRenderableWidget(second);
            var chance = new EditBox(
                    font,
                    left + 12,
                    top + 98,
                    w - 24,
                    20,
                    Component.literal(
                            parent.independent()
                                    ? "Probabilidad real (%)"
                                    : "Probabilidad relativa"));
            chance.setValue(weight);
            chance.setResponder(v -> weight = v);
            addRenderableWidget(chance);
        }
        addRenderableWidget(themed(
                left + 12,
                top + h - 30,
                (w - 30) / 2,
                20,
                Component.translatableWithFallback("ui.zianmanager.4ac3b3110330", "Aplicar"),
                button -> {
                    // Weight is pushed only in quantity mode, because the chance box exists only
                    // then.
                    if (!external) parent.selectedWeight(weight);
                    // In external mode, max is passed back unchanged from the constructor.
                    apply.accept(min, max);
                }));
        addRenderableWidget(themed(
                left + 18 + (w - 30) / 2,
                top + h - 30,
                (w - 30) / 2,
                20,
                Component.translatableWithFallback("ui.zianmanager.c111e0ab9ddb", "Cancelar"),
                button -> onClose()));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    protected void renderCanvas(GuiGraphics g, int mx, int my, float dt) {
        // Labels sit at top+40, which is 15px above the boxes at top+55.
        panel(g, left, top, w, h);
        g.drawString(
                font, external ? "ID de tabla externa" : "Cantidad mínima", left + 12, top + 40, 0xFFDDDDDD);
        if (!external) {
            g.drawString(font, "Cantidad máxima", left + 18 + (w - 30) / 2, top + 40, 0xFFDDDDDD);
        }
        if (!external) {
            g.drawString(
                    font,
                    parent.independent()
                            ? "Probabilidad real (1–100%)"
                            : "Probabilidad relativa (peso)",
                    left + 12,
                    top + 85,
                    0xFFDDDDDD);
        }
        // The help text goes below the last box: y 84 under the single box (55–75) in external
        // mode, or 125 under the chance box (98–118).
        g.drawWordWrap(
                font,
                Component.literal(
                        external
                                ? "Déjalo vacío para usar tus objetos. Una tabla externa sustituye su sorteo."
                                : "El objeto entregará una cantidad al azar entre estos valores."),
                left + 12,
                top + (external ? 84 : 125),
                w - 24,
                0xFFAAAAAA);
        // Widgets are drawn after the panel and text so they appear on top.
        renderWidgets(g, mx, my, dt);
    }
}
