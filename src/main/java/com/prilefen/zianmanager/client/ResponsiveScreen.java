/*
 * Base screen that lays out and handles input on a logical canvas at least a given size, scaled
 * down uniformly to fit the window. Subclasses call fitViewport in init, which replaces width and
 * height with canvas sizes. render wraps renderCanvas in a translate and scale, and each mouse
 * event is mapped back through the same layout before reaching the canvas hooks. Tooltips queued
 * while drawing the canvas are drawn after the pose is restored, at the unscaled mouse position.
 * layout stays null until fitViewport runs, yet render and every mouse handler read it.
 */
package com.prilefen.zianmanager.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Scales all manager screens as a unit, never per widget width. */
public abstract class ResponsiveScreen extends Screen {
    /**
     * The queued tooltips last for one frame: render clears both at its start.
     */
    private ResponsiveLayout layout; private List<Component> tooltip = List.of(); private ItemStack itemTooltip;
    protected ResponsiveScreen(Component title) { super(title); }

    protected final void fitViewport(int minimumWidth, int minimumHeight) {
        // Uses the GUI-scaled window size as the physical size to fit into.
        layout = ResponsiveLayout.fit(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(), minimumWidth, minimumHeight);
        // Overwrites the Screen's width and height so subclass layout math works in canvas units.
        width = layout.width(); height = layout.height();
    }

    protected void renderCanvas(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { renderWidgets(graphics, mouseX, mouseY, partialTick); }
    /**
     * Calls Screen.render directly, bypassing the final override here, so the transform is not
     * applied a second time.
     */
    protected final void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { super.render(graphics, mouseX, mouseY, partialTick); }
    /**
     * Stores an unmodifiable copy, so later changes to the caller's list don't alter the queued
     * tooltip.
     */
    protected final void queueTooltip(List<Component> tip) { tooltip = List.copyOf(tip); }

    @Override public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tooltip = List.of(); itemTooltip = null;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(layout.x(), layout.y(), 0D);
            graphics.pose().scale((float) layout.scale(), (float) layout.scale(), 1F);
            // Mouse positions are converted to canvas units and floored: with offset 10 and scale
            // 0.5, physical 110 becomes 200.
            renderCanvas(graphics, (int) Math.floor(layout.mouseX(mouseX)), (int) Math.floor(layout.mouseY(mouseY)), partialTick);
        } finally { graphics.pose().popPose(); }
        // An item tooltip wins over a text tooltip when both were queued in the same frame.
        if (itemTooltip != null) graphics.renderTooltip(font, itemTooltip, mouseX, mouseY);
        else if (!tooltip.isEmpty()) graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }

    @Override public final boolean mouseClicked(double mouseX, double mouseY, int button) { return canvasMouseClicked(layout.mouseX(mouseX), layout.mouseY(mouseY), button); }
    @Override public final boolean mouseReleased(double mouseX, double mouseY, int button) { return canvasMouseReleased(layout.mouseX(mouseX), layout.mouseY(mouseY), button); }
    @Override public final void mouseMoved(double mouseX, double mouseY) { canvasMouseMoved(layout.mouseX(mouseX), layout.mouseY(mouseY)); }
    @Override public final boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag deltas are distances, so they are divided by the scale without subtracting the
        // offset.
        return canvasMouseDragged(layout.mouseX(mouseX), layout.mouseY(mouseY), button, deltaX / layout.scale(), deltaY / layout.scale());
    }
    /**
     * Scroll amounts are passed through unscaled; only the position is mapped.
     */
    @Override public final boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) { return canvasMouseScrolled(layout.mouseX(mouseX), layout.mouseY(mouseY), deltaX, deltaY); }

    /**
     * The hooks default to Screen's handlers with canvas coordinates, so widgets placed in canvas
     * units are hit correctly.
     */
    protected boolean canvasMouseClicked(double mouseX, double mouseY, int button) { return super.mouseClicked(mouseX, mouseY, button); }
    protected boolean canvasMouseReleased(double mouseX, double mouseY, int button) { return super.mouseReleased(mouseX, mouseY, button); }
    protected boolean canvasMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY); }
    protected boolean canvasMouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) { return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY); }
    protected void canvasMouseMoved(double mouseX, double mouseY) { super.mouseMoved(mouseX, mouseY); }

    protected final void canvasScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Scissor takes screen coordinates, so the canvas rectangle is mapped out, flooring left
        // and top and ceiling right and bottom to cover partial pixels.
        graphics.enableScissor((int) Math.floor(layout.x() + left * layout.scale()), (int) Math.floor(layout.y() + top * layout.scale()),
                (int) Math.ceil(layout.x() + right * layout.scale()), (int) Math.ceil(layout.y() + bottom * layout.scale()));
    }

    /** Always uses the default positioner for queued tooltips. */
    @Override public void setTooltipForNextRenderPass(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, boolean background) {
        super.setTooltipForNextRenderPass(lines, DefaultTooltipPositioner.INSTANCE, background);
    }

    /** Queues a vanilla item tooltip, drawn after the scaled canvas. */
    protected final void queueItemTooltip(ItemStack stack) { itemTooltip = stack; }
}
