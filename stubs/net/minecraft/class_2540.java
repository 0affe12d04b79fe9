// Stand-in for Minecraft 1.20.1 PacketByteBuf (class_2540): a payload's bytes in a netty buffer, with
// Minecraft's VarInt and the reads and writes the payloads use.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a netty buffer instead of extending ByteBuf as Minecraft's PacketByteBuf does, so it
 * cannot be passed where a ByteBuf is expected, and copy gives this type rather than a ByteBuf.
 */
public class class_2540 {
    private final ByteBuf buffer;

    public class_2540(ByteBuf buffer) {
        this.buffer = buffer;
    }

    /** A copy of the unread bytes, read on its own. */
    public class_2540 copy() {
        return new class_2540(buffer.copy());
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    public ByteBuf writeBoolean(boolean value) {
        return buffer.writeBoolean(value);
    }

    public ByteBuf writeDouble(double value) {
        return buffer.writeDouble(value);
    }

    public ByteBuf writeFloat(float value) {
        return buffer.writeFloat(value);
    }

    public ByteBuf writeLong(long value) {
        return buffer.writeLong(value);
    }

    public boolean readBoolean() {
        return buffer.readBoolean();
    }

    public double readDouble() {
        return buffer.readDouble();
    }

    public float readFloat() {
        return buffer.readFloat();
    }

    public long readLong() {
        return buffer.readLong();
    }

    public int readableBytes() {
        return buffer.readableBytes();
    }
}
