/*
 * Carries the attributes for a glyph run: a signed x and y offset, spacing, a direction flag and a
 * colour. makeRaw always takes a fixed 7-byte record. initialise later parses those bytes through
 * a pooled ByteBuf, which the finally block hands back whether or not parsing fails.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Util;
import net.belralia.client.caching.ObjectPools;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPGlyphSeqAttrsPacket extends PupPacket implements Resettable
{
    public int offsetX;
    public int offsetY;
    public int spacing;
    public boolean vertical;
    public int colour;

    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        // The record is 49 bits (4 + 3 + 13 + 13 + 6 + 1 + 9), which rounds up to exactly 7 bytes,
        // so no count has to be peeked.
        if (remainingBits >= 7)
        {
            try
            {
                byte[] bytes = new byte[7];
                buf.readBytes(bytes, 7);

                result = new PUPRawPacket();
                result.setPayload(typeCode, subType, bytes);
            }
            catch (ProtocolException ex)
            {
                handleError(ex, "GlyphAttributesPacket.makeRaw");
            }
        }

        return result;
    }

    public final void initialise(PUPRawPacket packet)
    {
        ByteBuf buf = ObjectPools.obtainByteBuf();

        try
        {
            buf.setData(packet.getPayload());

            this.typeCode = buf.readBits(4);
            this.subType = buf.readBits(3);
            // Both offsets use 13-bit fields read with a negative width, the same form used for
            // rectangle and image-sequence coordinates.
            this.offsetX = buf.readBits(-13);
            this.offsetY = buf.readBits(-13);
            this.spacing = buf.readBits(6);
            this.vertical = (buf.readByte(1) != 0);

            byte r = buf.readByte(3);
            byte g = buf.readByte(3);
            byte b = buf.readByte(3);
            this.colour = Util.packRgb(r, g, b);

            // Matches the fixed record size that makeRaw extracts.
            length = 7;
        }
        catch (ProtocolException ex)
        {
            handleError(ex, "GlyphAttributesPacket.initialise");
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }
        finally
        {
            ObjectPools.releaseByteBuf(buf);
        }
    }

    @Override
    public final void reset()
    {
    }
}
