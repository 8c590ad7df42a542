/*
 * Sizes and extracts a geometry record, and holds its decoded fields between uses. makeRaw peeks
 * at the area and point counts in the header, works out the record length and copies that many
 * bytes into a PUPRawPacket. reset zeroes every field so a pooled instance can be filled again.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPGeometryPacket extends PupPacket implements Resettable
{
    public int originX;
    public int areaCount;
    public int pointCount;
    public int thickness;
    public int colour;

    public static PUPRawPacket makeRaw(int typeCode, ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        // Seven bytes cover the 54-bit header, which includes both counts.
        if (remainingBits >= 7)
        {
            try
            {
                int areaCount = buf.peekBits(9, 23);
                int pointCount = buf.peekBits(13, 32);
                // 54 header bits plus 39 per area and 14 per point, rounded up: one area and two
                // points give (39 + 28 + 7 + 54) >> 3 = 16 bytes.
                int size = (areaCount * 39 + pointCount * 14 + 7 + 54) >> 3;

                if (remainingBits >= size)
                {
                    byte[] bytes = new byte[size];
                    buf.readBytes(bytes, size);

                    result = new PUPRawPacket();
                    // Geometry records carry no subtype or channel, so the payload is stored with
                    // subtype 0 and channel -1.
                    result.setPayload(typeCode, 0, bytes);
                }
            }
            catch (ProtocolException ex)
            {
                handleError(ex, "GeometryPacket.makeRaw");
            }
        }

        return result;
    }

    @Override
    public final void reset()
    {
        originX = 0;
        areaCount = 0;
        pointCount = 0;
        thickness = 0;
        colour = 0;
    }
}
