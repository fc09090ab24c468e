/*
 * Draws a trading desk for a container menu: a paged list of offer buttons on the left, slot
 * frames, an exchange button and a status line. Clicking an offer sends its index to the server as
 * a container button click, and the exchange button sends id 64. The server side is read back
 * through menu.labels(), menu.selected() and menu.status(). The waiting field records the last
 * offer clicked here; it drives the highlight and keeps the exchange button disabled until the
 * menu reports that same offer as selected. buttons() rebuilds every widget from the current page,
 * so paging simply calls it again.
 */
package com.prilefen.zianmanager.client;

import com.prilefen.zianmanager.NpcTradeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Compact NPC trading desk backed by the server trade container. */
public final class NpcTradeScreen extends AbstractContainerScreen<NpcTradeMenu> {
    /**
     * Offers per page; also the divisor for clamping the page and for the page count text.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * Zero-based page index, clamped in buttons() so a shrinking label list can't leave it past
     * the last page.
     */
    private int page;
    /**
     * -1 means no offer has been clicked on this screen, so exchange is enabled whenever offers
     * exist; once set it stays at the last clicked index.
     */
    private int waiting = -1;
    /**
     * Kept as a field so containerTick and the offer buttons can change its active state without a
     * rebuild.
     */
    private Button exchange;

    public NpcTradeScreen(NpcTradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // AbstractContainerScreen.init centres leftPos and topPos using these sizes, so they must
        // be set before init runs.
        imageWidth = 320;
        imageHeight = 238;
    }

    @Override protected void init() {
        super.init();
        // Runs after super.init so leftPos and topPos are already computed for widget placement.
        buttons();
    }

    private void send(int id) {
        // The id reaches the server as a container button click for this menu's containerId;
        // nothing is sent while gameMode is null.
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void buttons() {
        // Clears the old widgets first, so repeated calls from paging don't stack duplicate
        // buttons.
        clearWidgets();
        int count = menu.labels().size();
        // Example: 9 labels give last page (9-1)/4 = 2; with 0 labels, (0-1)/4 truncates to 0, so
        // page becomes 0.
        page = Math.min(page, Math.max(0, (count - 1) / PAGE_SIZE));
        // On page 2 with 9 labels this creates only the button for index 8.
        for (int i = page * PAGE_SIZE; i < Math.min(count, page * PAGE_SIZE + PAGE_SIZE); i++) {
            // Rows are placed by position within the page, 39 pixels apart: a 35-pixel button plus
            // a 4-pixel gap.
            addRenderableWidget(new OfferButton(leftPos + 8, topPos + 38 + (i % PAGE_SIZE) * 39, i, menu.labels().get(i)));
        }
        addRenderableWidget(ManagerThemedScreen.themed(leftPos + 8, topPos + 199, 26, 18, Component.literal("<"),
                b -> { page--; buttons(); })).active = page > 0;
        addRenderableWidget(ManagerThemedScreen.themed(leftPos + 114, topPos + 199, 26, 18, Component.literal(">"),
                b -> { page++; buttons(); })).active = (page + 1) * PAGE_SIZE < count;
        // Button id 64 asks the server to execute the selected offer
        exchange = addRenderableWidget(ManagerThemedScreen.themed(leftPos + 150, topPos + 104, 162, 20, Component.literal("Intercambiar"), b -> {
            send(64);
        }));
        // Same rule as containerTick, so the state is right from the first frame after a rebuild.
        exchange.active = count > 0 && (waiting < 0 || waiting == menu.selected());
        exchange.setTooltip(Tooltip.create(Component.literal("Entrega los materiales y recibe todos los resultados.\nIntercambios ilimitados; se cobra desde tu inventario.")));
        addRenderableWidget(ManagerThemedScreen.themed(leftPos + 240, topPos + 220, 72, 16, Component.literal("Cerrar"), b -> onClose()));
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Re-evaluated every tick because menu.selected() and the labels can change after the
        // widgets were built.
        if (exchange != null) exchange.active = !menu.labels().isEmpty() && (waiting < 0 || waiting == menu.selected());
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF181818);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFFF2C14E);
        g.fill(leftPos + 144, topPos + 27, leftPos + 145, topPos + 217, 0xFF433C2A);
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x, y = topPos + slot.y;
            // Slots with index below 8 get a gold frame and the rest a darker one, each around an
            // 18-pixel box.
            g.fill(x - 1, y - 1, x + 17, y + 17, slot.index < 8 ? 0xFFF2C14E : 0xFF77623A);
            g.fill(x, y, x + 16, y + 16, 0xFF292929);
        }
        g.drawString(font, "Ofertas · " + menu.labels().size(), leftPos + 8, topPos + 25, 0xFFF2C14E, false);
        g.drawString(font, "Entregas", leftPos + 150, topPos + 28, 0xFFDDDDDD, false);
        g.drawString(font, "Recibes", leftPos + 150, topPos + 65, 0xFFDDDDDD, false);
        // Page count rounds up: 9 labels give (9+3)/4 = 3; with no labels Math.max shows "1/1".
        g.drawCenteredString(font, (page + 1) + "/" + Math.max(1, (menu.labels().size() + PAGE_SIZE - 1) / PAGE_SIZE),
                leftPos + 74, topPos + 204, 0xFFDDDDDD);
    }

    @Override protected void renderLabels(GuiGraphics g, int x, int y) {
        // Coordinates here are relative to leftPos/topPos, so x 160 centres the title in the
        // 320-wide panel.
        g.drawCenteredString(font, fit(title.getString(), 304), 160, 10, 0xFFF2C14E);
        g.drawString(font, playerInventoryTitle, 150, 130, 0xFFBBBBBB, false);
        // Status codes 1 to 5 each get a message; 0 and any other value fall through to the
        // default text.
        String message = switch (menu.status()) {
            case 1 -> "Intercambio completado";
            case 2 -> "Te faltan materiales";
            case 3 -> "No caben las recompensas";
            case 4 -> "Oferta no disponible";
            case 5 -> "Inventario cambió; reintenta";
            default -> "Intercambios sin límite";
        };
        // Colour follows the same codes: 1 is green, anything above 1 is orange, the rest grey.
        g.drawString(font, fit(message, 224), 8, 226,
                menu.status() == 1 ? 0xFF97D99D : menu.status() > 1 ? 0xFFFFAA88 : 0xFFBBBBBB, false);
    }

    private String fit(String text, int width) {
        // Cuts to the width minus the ellipsis width before appending "…", so the result stays
        // within the width.
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, width - font.width("…")) + "…";
    }

    private final class OfferButton extends Button {
        private final int index;
        private final String pay;
        private final String result;
        OfferButton(int x, int y, int index, String text) {
            // A click records the index in waiting and enables exchange only if the menu already
            // has this offer selected, then sends the index as the button id.
            super(x, y, 132, 35, Component.literal((index + 1) + ". " + text), b -> {
                waiting = index;
                exchange.active = index == menu.selected();
                send(index);
            }, Button.DEFAULT_NARRATION);
            this.index = index;
            // Splits the label at the arrow: "A x2 → B" gives pay "1. A x2" and result "→ B";
            // without an arrow the whole text becomes the pay line.
            int arrow = text.indexOf('\u2192');
            pay = (index + 1) + ". " + (arrow < 0 ? text : text.substring(0, arrow).trim());
            result = arrow < 0 ? "Ver objetos a la derecha" : "→ " + text.substring(arrow + 1).trim();
            setTooltip(Tooltip.create(Component.literal(text + "\nIntercambios ilimitados")));
        }

        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            // Highlights the offer clicked here if there is one, otherwise the menu's current
            // selection.
            boolean selected = index == (waiting >= 0 ? waiting : menu.selected());
            int x = getX(), y = getY();
            g.fill(x, y, x + width, y + height, selected ? 0xFFF2C14E : 0xFF77623A);
            // Hover or focus colour wins over the selected colour for the inner fill.
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                    isHoveredOrFocused() ? 0xFF3A3326 : selected ? 0xFF332D20 : 0xFF242424);
            g.drawString(font, fit(pay, width - 12), x + 6, y + 7, 0xFFF7E2AC, false);
            g.drawString(font, fit(result, width - 12), x + 6, y + 20, 0xFFCCCCCC, false);
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        super.render(g, mx, my, partial);
        // Drawn after super.render so item tooltips appear above slots and widgets.
        renderTooltip(g, mx, my);
    }
}
