/*
 * Holds one image taken from a PayloadPacket and turns its compressed, bit-packed payload into one
 * int per pixel. The constructor copies id, size, flags and format from the packet. inflate() then
 * gets the payload bytes from inflateData(), checks that they hold enough bits for width × height
 * pixels, and reads each pixel with decodePixel() from a pooled ByteBuf. A successful decode sets
 * inflated, so it happens once; a failure leaves the flag false, so a later call tries again. Each
 * outcome is counted in RuntimeStats.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.client.comms.protocol.pup.PayloadPacket;

/**
 * Image received in a {@link PayloadPacket}. The compressed payload is decoded
 * into {@link #pixels} on demand by {@link #inflate()}.
 */
public final class SpriteImage {
    public byte compressed[];
    public int format;
    public int width;
    public int height;
    public int pixels[];

    public int id;
    private boolean inflated;
    private boolean interlaced;
    private boolean withAlpha;

    public SpriteImage(PayloadPacket packet) {
        inflated = false;
        id = packet.channel;
        width = packet.startOffset;
        height = packet.endOffset;
        interlaced = packet.loop;
        withAlpha = packet.reverse;
        // Modes 0 to 2 are copied as they are; any other mode leaves format at its default 0,
        // which inflate() decodes.
        switch (packet.mode) {
            case 0: format = 0; break;
            case 1: format = 1; break;
            case 2: format = 2; break;
        }
        compressed = packet.payload;
    }

    /**
     * Decompresses the payload and decodes it into {@link #pixels}.
     *
     * <p>Returns {@code true} only on a fresh, successful decode; {@code false}
     * if the format is not {@code 0}, the image was already decoded, or
     * decoding failed.
     */
    public final boolean inflate() {
        // Only format 0 is decoded; once inflated is set, further calls return false without
        // touching pixels.
        if (format == 0 && !inflated) {
            // The pooled buffer is handed back in the finally block on every path, including the
            // early returns and a rethrown ProtocolException.
            ByteBuf byteBuffer = ObjectPools.obtainByteBuf();

            try {
                long startTime = System.currentTimeMillis();
                byte bytes[] = null;
                boolean bGzip = format == 0;

                if (bGzip) {
                    // Null here means Util.gunzip failed, and it falls through to the errorCount
                    // increment below.
                    bytes = inflateData();
                } else {
                    bytes = compressed;
                }

                if (bytes != null) {
                    // Each of the three channels takes 3 bits when interlaced, else 2, and alpha
                    // adds 2, giving 9, 11, 6 or 8 bits per pixel.
                    int bitsPerPixel = 3 * (interlaced ? 3 : 2) + (withAlpha ? 2 : 0);
                    long pixelCount = (long) width * (long) height;

                    // The product is taken in long, so large sizes cannot overflow int. Example:
                    // 10×10 at 8 bits needs 800 bits, so a payload under 100 bytes is rejected
                    // before any allocation.
                    if (width < 0 || height < 0
                            || pixelCount * bitsPerPixel > (long) bytes.length * 8L) {
                        RuntimeStats.errorCount++;
                        return false;
                    }

                    // Counted only once the size check has passed.
                    RuntimeStats.sampleCount++;
                    pixels = new int[(int) pixelCount];

                    byteBuffer.setData(bytes);

                    try {
                        int x, y;

                        if (interlaced) {
                            for (y = 0; y < height; y++) {
                                for (x = 0; x < width; x++) {
                                    pixels[((width * y) + x)] = decodePixel(
                                        byteBuffer, withAlpha, 3);
                                }
                            }
                        } else {
                            for (y = 0; y < height; y++) {
                                for (x = 0; x < width; x++) {
                                    pixels[((width * y) + x)] = decodePixel(
                                        byteBuffer, withAlpha, 2);
                                }
                            }
                        }
                    } catch (ProtocolException u) {
                        throw u;
                    }

                    // The time from the start of the call, decompression included, is added only
                    // for successful decodes.
                    RuntimeStats.totalElapsed += System.currentTimeMillis() - startTime;
                    inflated = true;

                    return true;
                }

                RuntimeStats.errorCount++;
                return false;
            } catch (OutOfMemoryError _mx) {
                // Out of memory is counted in frameCount, then falls through to the errorCount
                // increment and false below.
                RuntimeStats.frameCount++;
            } catch (ProtocolException u) {
                // A ProtocolException from the bit reads is counted and passed on; pixels may
                // already be allocated, but inflated stays false.
                RuntimeStats.errorCount++;
                throw u;
            } finally {
                ObjectPools.releaseByteBuf(byteBuffer);
            }

            RuntimeStats.errorCount++;
            return false;
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        return "Img id " + id + " inflated : " + inflated;
    }

    // Reads three channels of bitSize bits each and, if withAlpha is set, a
    // 2-bit index into the alpha mask table.
    private static int decodePixel(ByteBuf buf, boolean withAlpha, int bitSize) {
        int r = buf.readBits(bitSize);
        int g = buf.readBits(bitSize);
        int b = buf.readBits(bitSize);
        int i = Util.packRgb(r, g, b);
        if (withAlpha) {
            // The 2-bit value, 0 to 3, picks an ALPHA_MASKS entry, which is OR-ed into the packed
            // colour.
            i |= Util.ALPHA_MASKS[buf.readBits(2)];
        }
        return i;
    }

    /**
     * Returns null when Util.gunzip throws or runs out of memory. Only the out-of-memory case is
     * counted here; inflate() counts the null as an error.
     */
    private byte[] inflateData() {
        byte[] bytes = null;

        try {
            bytes = Util.gunzip(compressed);
        } catch (OutOfMemoryError _mx) {
            RuntimeStats.frameCount++;
        } catch (Exception _ex) {
        }

        return bytes;
    }
}
