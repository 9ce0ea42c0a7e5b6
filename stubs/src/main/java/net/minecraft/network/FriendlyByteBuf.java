// Stand-in for Minecraft (host game): a network byte buffer with variable-length number encoding.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int readPos;

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    public long readVarLong() {
        // Reads see only bytes written before the first read, while Minecraft's buffer shares one
        // store for reads and writes.
        if (in == null) in = out.toByteArray();
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in[readPos++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public void writeVarInt(int value) {
        writeVarLong(value & 0xFFFFFFFFL);
    }

    public int readVarInt() {
        return (int) readVarLong();
    }
}
