// Stand-in for Minecraft 1.21.1's LongTag.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    /**
     * Always a new tag; vanilla reuses cached small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "L"; }
}
