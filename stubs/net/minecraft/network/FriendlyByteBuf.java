// Stand-in for Minecraft 1.21.1's FriendlyByteBuf: the wire formats this mod uses, on a real netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Encodes protocol VarLongs, VarInts, UUIDs and UTF-8 strings on a wrapped netty buffer, where
 * vanilla's class extends ByteBuf itself.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) { source.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        source.writeByte((int) value);
    }
    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift > 63) throw new IllegalStateException("VarLong too big");
            byte part = source.readByte();
            value |= (long) (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
    }
    public void writeVarInt(int value) { writeVarLong(value & 0xFFFFFFFFL); }
    /**
     * Accepts up to ten bytes and truncates them to an int; vanilla throws past five.
     */
    public int readVarInt() { return (int) readVarLong(); }
    public void writeBoolean(boolean value) { source.writeBoolean(value); }
    public boolean readBoolean() { return source.readBoolean(); }
    public void writeUUID(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    public void writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }
    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes < 0 || bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is invalid");
        String text = source.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed");
        return text;
    }
}
