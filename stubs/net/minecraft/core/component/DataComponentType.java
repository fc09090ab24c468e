// Stand-in for Minecraft 1.21.1's DataComponentType: a named key of an item's data.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> encoder;
    private final Function<Tag, T> decoder;

    public DataComponentType(String name) { this(name, null, null); }
    public DataComponentType(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.name = name; this.encoder = encoder; this.decoder = decoder;
    }

    public boolean isTransient() { return encoder == null; }
    public Tag encode(T value) { return encoder.apply(value); }
    public T decode(Tag tag) { return decoder.apply(tag); }

    @Override public String toString() { return name; }
}
