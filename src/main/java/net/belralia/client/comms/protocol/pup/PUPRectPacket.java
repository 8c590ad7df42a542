/*
 * Holds decoded rounded rectangles and sizes their records for extraction. makeRaw peeks the 4-bit
 * count at bit 7 and copies the 11 header bits plus 69 bits per rectangle, rounded up to bytes,
 * into a PUPRawPacket. PUPRawPacket.decode fills rectangles and length, and reset clears both so
 * the object can be reused.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPRectPacket extends PupPacket implements Resettable
{
    public Rectangle[] rectangles;

    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        // Two bytes cover the 11 bits up to the end of the count.
        if (remainingBits >= 2)
        {
            try
            {
                int count = buf.peekBits(4, 7);
                int size = 11 + (count * 69);
                // One rectangle gives (11 + 69 + 7) >> 3 = 10 bytes.
                size = (size + 7) >> 3;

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
                handleError(ex, "RectanglePacket.makeRaw");
            }
        }

        return result;
    }

    @Override
    public final void reset()
    {
        this.length = 0;
        this.rectangles = null;
    }
}
