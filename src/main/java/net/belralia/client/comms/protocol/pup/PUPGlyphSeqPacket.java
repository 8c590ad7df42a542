/*
 * Sizes, extracts and decodes a run of glyph references. makeRaw peeks the glyph count, the
 * escape-pair count (stride) and the delta width from the 30-bit header, then copies the whole
 * record into a PUPRawPacket. read walks the same layout: one control byte per glyph, plus two
 * more after each 0xFF escape, goes into a pooled ByteArray, followed by optional signed per-glyph
 * deltas. Both paths take the length from computeSize, so they agree on where the record ends.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.ObjectPools;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPGlyphSeqPacket extends PupPacket implements Resettable
{
    public int glyphCount;
    private int deltaBits;
    /**
     * Null whenever deltaBits is zero, and getDelta then reports 0 for every glyph.
     */
    private byte[] deltas;
    /**
     * Number of escape pairs the record makes room for; each adds 16 bits to the size.
     */
    private int stride;
    public ByteArray bitmapData;
    
    /**
     * 30 header bits, 8 per control byte and 16 per escape pair, plus a sign bit and deltaBits per
     * glyph when deltas are present: 3 glyphs, stride 1 and deltaBits 4 give (30 + 24 + 16 + 3 +
     * 12 + 7) >> 3 = 11 bytes, or 9 with no deltas.
     */
    private static int computeSize(int glyphCount, int stride, int deltaBits)
    {
        int size;

        if (deltaBits <= 0)
        {
            size = 30 + glyphCount * 8 + stride * 16;
        }
        else
        {
            size = 30 + glyphCount * 8 + glyphCount + deltaBits * glyphCount + stride * 16;
        }

        return (size + 7) >> 3;
    }

    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        // Four bytes cover the 30-bit header that holds all three counts.
        if (remainingBits >= 4)
        {
            try
            {
                int glyphCount = buf.peekBits(9, 7);
                int stride = buf.peekBits(9, 16);
                int deltaBits = buf.peekBits(5, 25);

                int size = computeSize(glyphCount, stride, deltaBits);

                if (remainingBits >= size)
                {
                    byte[] bytes = new byte[size];
                    buf.readBytes(bytes, size);

                    result = new PUPRawPacket();
                    result.setPayload(typeCode, subType, bytes);
                }
             }
            catch (ProtocolException ex)
            {
                handleError(ex, "GlyphSequencePacket.makeRaw");
            }
        }

        return result;
    }

    public final int getDelta(int index)
    {
        return (deltas == null) ? 0 : deltas[index];
    }

    @Override
    public final void reset()
    {
        glyphCount = 0;
        deltaBits = 0;
        deltas = null;
        // The bitmap buffer goes back to the pool here, so it must not be used after reset.
        ObjectPools.releaseByteArray(bitmapData);
    }

    public final void read(ByteBuf buf)
    {
        try
        {
            this.typeCode = buf.readBits(4);
            this.subType = buf.readBits(3);
            this.glyphCount = buf.readBits(9);
            this.stride = buf.readBits(9);
            this.deltaBits = buf.readByte(5);

            this.bitmapData = ObjectPools.obtainByteArray();
            // Room for one control byte per glyph and two bytes per escape pair.
            int capacity = glyphCount + (stride * 2);
            this.bitmapData.setLength(capacity);
            int index = 0;
            byte[] data = bitmapData.data;

            for (int i = 0; i < glyphCount; i++)
            {
                int control = buf.readBits(8);

                byte c = (byte)control;
                data[index++] = c;

                // A control byte of -1 is followed by two extra bytes.
                if (c == (byte)-1 || c == (byte)255)
                {
                    // Ends the loop rather than write past the pooled buffer when more escapes
                    // arrive than the stride allows for.
                    if (index + 2 > capacity)
                    {
                        break;
                    }

                    int hi = buf.readBits(8);
                    int lo = buf.readBits(8);

                    data[index++] = (byte)hi;
                    data[index++] = (byte)lo;
                }
            }

            // Optional signed per-glyph deltas.
            if (deltaBits > 0)
            {
                deltas = new byte[glyphCount];

                for (int i = 0; i < glyphCount; i++)
                {
                    // Each delta is a sign bit followed by a deltaBits-wide magnitude, so sign 1
                    // with magnitude 3 stores -3; the value is narrowed to a byte.
                    boolean negative = buf.readBits(1) == 1;
                    int deltaValue = buf.readBits(deltaBits);

                    if (negative)
                    {
                        deltaValue *= -1;
                    }

                    deltas[i] = (byte)deltaValue;
                }
            }

            this.length = computeSize(glyphCount, stride, deltaBits);
        }
        catch (ProtocolException ex)
        {
            handleError(ex, "GlyphSequencePacket.initialise");
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }
    }
}
