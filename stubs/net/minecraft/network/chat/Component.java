// Stand-in for Minecraft 1.21.1's Component: plain text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getContents();
    Style getStyle();
    List<Component> getSiblings();

    /** The text of this part and of every appended part. */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents());
        getSiblings().forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    /** No language file is loaded here, so the fallback is the text. */
    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(fallback); }
}
