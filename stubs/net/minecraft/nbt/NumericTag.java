// Stand-in for Minecraft 1.21.1's NumericTag: the number tags.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();
    default int getAsInt() { return getAsNumber().intValue(); }
    default long getAsLong() { return getAsNumber().longValue(); }
    default double getAsDouble() { return getAsNumber().doubleValue(); }
    default byte getAsByte() { return getAsNumber().byteValue(); }
}
