package com.prilefen.zianmanager.client;

import com.prilefen.zianmanager.ManagerNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** The daily dungeon time left, drawn at the settings' position (percent of the screen). */
public final class DungeonTimerHud {
    private static ManagerNetwork.Timer timer;

    private DungeonTimerHud() {}

    /** The latest timer replaces the one before; show false hides it. */
    public static void accept(ManagerNetwork.Timer next) { timer = next.show() ? next : null; }

    public static void clear() { timer = null; }

    public static void render(RenderGuiEvent.Post event) {
        var shown = timer;
        if (shown == null) return;
        var g = event.getGuiGraphics();
        var font = Minecraft.getInstance().font;
        long left = Math.max(0, shown.remaining());
        String clock = left >= 3600 ? String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
                : String.format("%02d:%02d", left / 60, left % 60);
        String text = shown.title().isBlank() ? clock : shown.title() + " · " + clock;
        // The position is a percentage, kept inside the screen whatever the text's width.
        int x = Math.max(0, Math.min(g.guiWidth() - font.width(text) - 2, g.guiWidth() * shown.x() / 100));
        int y = Math.max(0, Math.min(g.guiHeight() - font.lineHeight - 2, g.guiHeight() * shown.y() / 100));
        g.fill(x - 2, y - 2, x + font.width(text) + 2, y + font.lineHeight + 1, 0x90000000);
        g.drawString(font, text, x, y, left <= 60 ? 0xFFFF5555 : left <= 300 ? 0xFFFFAA55 : 0xFFF2C14E);
    }
}
