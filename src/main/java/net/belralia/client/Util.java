/*
 * Shared static helpers: UTF-8 decoding, expanding 3-bit colour channels, reading fixed-width bit
 * records from a ByteBuf, inflating gzip data, choosing a segment class from a packet's subtype,
 * and parsing or formatting small values. The methods share no state beyond the constant alpha
 * table and the charset, so each call stands on its own.
 */
package net.belralia.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Static helpers shared by the decoders, the segments and the screens.
 */
public final class Util {

    /**
     * Alpha bits OR-ed into a pixel, indexed by a 2-bit value: 0 is transparent, 3 opaque.
     */
    public static final int[] ALPHA_MASKS = { 0x00000000, 0x55000000, 0xAA000000, 0xFF000000 };

    /**
     * Looked up once when the class loads instead of by name on every decode.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Private and never called inside the class, so the class is never instantiated.
     */
    private Util() {
    }

    public static String decodeUtf8(byte[] data) {
        // String's charset constructor replaces malformed byte sequences with the replacement
        // character rather than throwing.
        return new String(data, UTF8);
    }

    /**
     * Scales three 3-bit channels to 8 bits each and packs them as 0x00RRGGBB; e.g. 7, 0, 0 gives
     * 0x00FF0000.
     */
    public static int packRgb(int r, int g, int b) {
        // Each channel is masked to its low 3 bits, so an out-of-range value wraps instead of
        // spilling into its neighbour. Integer division rounds down, so 3 gives 3 * 255 / 7 = 109.
        // The top byte stays 0, leaving room for alpha.
        return ((r & 7) * 255 / 7) << 16 | ((g & 7) * 255 / 7) << 8 | (b & 7) * 255 / 7;
    }

    /**
     * Reads count 44-bit page records, MSB first: flag:1, segment id:12, unused:4, top:12,
     * left:12, type:3. Returns six ints per record in that order.
     */
    public static int[] readPageRecords(int count, ByteBuf buf) throws ProtocolException {
        // Six slots per record. A count of 0 gives an empty array and reads nothing; a negative
        // count throws NegativeArraySizeException.
        int[] records = new int[count * 6];
        // The reads consume the stream in order, so the call order must match the bit layout: 1 +
        // 12 + 4 + 12 + 12 + 3 = 44 bits per record with no padding, which means every second
        // record starts mid-byte.
        for (int i = 0; i < records.length; i += 6) {
            records[i] = buf.readBits(1);
            records[i + 1] = buf.readBits(12);
            records[i + 2] = buf.readBits(4);
            records[i + 3] = buf.readBits(12);
            records[i + 4] = buf.readBits(12);
            records[i + 5] = buf.readBits(3);
        }
        return records;
    }

    /**
     * Returns null when the data is not valid gzip.
     */
    public static byte[] gunzip(byte[] data) {
        try {
            // GZIPInputStream reads the gzip header in its constructor, so input that is not gzip
            // fails here and goes to the catch.
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Every exception, including a truncated stream or a bad checksum, becomes the same
            // null. An OutOfMemoryError is an Error, not an Exception, so it still propagates.
            return null;
        }
    }

    /**
     * Builds the message segment for subtypes 1 to 7 of packet type 8; null for any other.
     */
    public static Segment createSegment(PUPRawPacket packet) {
        // The whole raw packet goes to the chosen segment's constructor.
        switch (packet.subType) {
        case 1:
            return new DisplaySegment(packet);
        case 2:
            return new MenuSegment(packet);
        case 3:
            return new NativeScreenSegment(packet);
        case 4:
            return new ScrollArea(packet);
        case 5:
            return new ScrollBar(packet);
        case 6:
            return new ExternalAppSegment(packet);
        case 7:
            return new ReplaceableSegment(packet);
        default:
            // Subtype 0 and anything above 7 end here, so the result must be checked for null.
            return null;
        }
    }

    /**
     * Splits a dotted quad into four values; a missing or non-numeric part gives 0.
     */
    public static short[] parseIpv4(String address) {
        // Starts as four zeros, so any field that is not parsed stays 0.
        short[] parts = new short[4];
        // split takes a regex, so the dot is escaped. For example "10.0.1" gives three fields and
        // parts[3] stays 0. Fields after the fourth are ignored, and null gives all zeros.
        String[] fields = (address == null) ? new String[0] : address.split("\\.");
        for (int i = 0; i < parts.length && i < fields.length; i++) {
            try {
                // Short.parseShort takes -32768 to 32767. "300" is kept as 300, while "70000"
                // throws and leaves 0.
                parts[i] = Short.parseShort(fields[i].trim());
            } catch (NumberFormatException e) {
            }
        }
        return parts;
    }

    /**
     * Formats milliseconds as minutes and seconds, e.g. 83000 gives "1:23".
     */
    public static String formatDuration(long ms) {
        // Integer division truncates, so 83999 gives "1:23" as well. Minutes have no upper limit:
        // 3600000 gives "60:00".
        long seconds = ms / 1000;
        long rest = seconds % 60;
        // Seconds are padded to two digits; minutes are not padded.
        return (seconds / 60) + ":" + (rest < 10 ? "0" : "") + rest;
    }

    /**
     * Gives other threads a turn; called before each incoming chunk is parsed and on every step
     * of the storage worker.
     */
    public static void yieldThread() {
        Thread.yield();
    }
}
