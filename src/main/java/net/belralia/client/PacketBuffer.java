/*
 * Reads and writes primitives in a fixed byte array, using separate read and write positions that
 * only rewind resets. Multi-byte values are built from single bytes, most significant first:
 * writeInt writes two shorts, and readLong joins two ints. Nothing checks bounds, so going past
 * the array's end throws ArrayIndexOutOfBoundsException.
 */
package net.belralia.client;

import java.nio.charset.Charset;

/**
 * Big-endian read and write cursors over the caller's array, which never grows. Strings are a
 * 16-bit byte length followed by UTF-8 bytes.
 */
public final class PacketBuffer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private byte[] data;
    private int readOffset;
    private int writeOffset;

    public PacketBuffer(byte[] data) {
        this.data = data;
    }

    /**
     * Both cursors go back to the start of the array.
     */
    public final void rewind() {
        readOffset = 0;
        writeOffset = 0;
    }

    public final int getWriteOffset() {
        return writeOffset;
    }

    public final void writeByte(byte value) {
        data[writeOffset++] = value;
    }

    public final void writeBoolean(boolean value) {
        writeByte((byte) (value ? 1 : 0));
    }

    public final void writeShort(int value) {
        // Only the low 16 bits are kept: 0x12345 is written as 0x23 then 0x45.
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public final void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public final void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public final void writeBytes(byte[] src, int len) {
        System.arraycopy(src, 0, data, writeOffset, len);
        writeOffset += len;
    }

    public final void writeString(String value) {
        byte[] bytes = value.getBytes(UTF8);
        // The length counts UTF-8 bytes, not chars: "é" is written as 0x00 0x02 followed by its
        // two bytes.
        writeShort(bytes.length);
        writeBytes(bytes, bytes.length);
    }

    public final byte readByte() {
        return data[readOffset++];
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    /**
     * Unsigned, 0 to 65535.
     */
    public final int readShort() {
        int hi = readByte() & 0xFF;
        return (hi << 8) | (readByte() & 0xFF);
    }

    public final int readInt() {
        int hi = readShort();
        // No mask is needed because each readShort returns 0 to 65535; halves of 0xFFFF and 0xFFFF
        // give -1.
        return (hi << 16) | readShort();
    }

    public final long readLong() {
        long hi = readInt();
        // Only the low half is masked against sign extension, so the high half keeps its sign. For
        // example, 0xFFFFFFFF then 0x00000001 gives -4294967295.
        return (hi << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public final void readBytes(byte[] dst, int len) {
        System.arraycopy(data, readOffset, dst, 0, len);
        readOffset += len;
    }

    public final String readString() {
        byte[] bytes = new byte[readShort()];
        readBytes(bytes, bytes.length);
        return new String(bytes, UTF8);
    }
}
