// Stand-in for Minecraft 1.21.1's Font: every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /**
     * Every character counts as 6 pixels here, unlike Minecraft, which adds up each glyph's own
     * width.
     */
    public int width(String text) { return text.length() * 6; }
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / 6))); }

    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        int size = Math.max(1, width / 6);
        while (rest.length() > size) { lines.add(new FormattedCharSequence(rest.substring(0, size))); rest = rest.substring(size); }
        lines.add(new FormattedCharSequence(rest));
        return lines;
    }
}
