// Stand-in for Minecraft 1.21.1's StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }
    /**
     * Always uses double quotes, unlike the real method.
     */
    public static String quoteAndEscape(String text) { return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    @Override public byte getId() { return TAG_STRING; }
    @Override public String getAsString() { return value; }
    @Override public String toString() { return quoteAndEscape(value); }
}
