// Stand-in for Minecraft 1.21.1's Tag: an NBT value; toString() writes SNBT that TagParser reads back.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();
    default String getAsString() { return toString(); }
}
