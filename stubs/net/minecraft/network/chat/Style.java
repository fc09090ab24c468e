// Stand-in for Minecraft 1.21.1's Style: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, boolean bold) {
    public static final Style EMPTY = new Style(null, false);

    public TextColor getColor() { return color; }
    public Style withBold(Boolean bold) { return new Style(color, bold); }
    public Style withColor(TextColor color) { return new Style(color, bold); }
    /** Italics are not kept by the stand-in. */
    public Style withItalic(Boolean italic) { return this; }

    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.BOLD ? new Style(color, true)
                : format.isColor() ? new Style(new TextColor(format.getColor()), bold) : this;
    }
}
