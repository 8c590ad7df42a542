/*
 * Measures and decodes an impression record: a channel, two flags, a 3-bit-per-component colour, a
 * 7-bit record count and that many records. makeRaw peeks at the channel and count without
 * consuming anything, then copies exactly one complete record into a PUPRawPacket once it is all
 * present. The constructor later parses those same bytes from the start, header included, in field
 * order.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Util;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Impression packet: two flags, a colour and a list of pixel records.
 */
public final class ImpressionPacket extends PupPacket
{
    public boolean enabled;
    public boolean visible;
    public int[] offsets;
    public int colour;

    /**
     * Expects the bytes makeRaw copied, so the type code and subtype are read again before the
     * impression's own fields.
     */
    public ImpressionPacket(ByteBuf buffer)
    {
        try
        {
            this.typeCode = buffer.readBits(4);
            this.subType = buffer.readBits(3);
            this.channel = buffer.readBits(12);
            this.enabled = (buffer.readBits(1) == 1);
            this.visible = (buffer.readBits(1) == 1);

            byte r = buffer.readByte(3);
            byte g = buffer.readByte(3);
            byte b = buffer.readByte(3);
            int count = buffer.readBits(7);

            this.colour = Util.packRgb(r, g, b);
            this.offsets = Util.readPageRecords(count, buffer);
            // The fixed fields take 37 bits and each record takes 44; adding 7 before the shift
            // rounds up to whole bytes, so 2 records give (88 + 37 + 7) >> 3 = 16.
            this.length = (44 * count + 37 + 7) >> 3;
        }
        catch (ProtocolException ex)
        {
            handleError(ex, "ImpressionPacket.extract");
        }
    }

    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        // Five bytes hold the 37-bit header, so both peeks stay inside the data already available.
        if (remainingBits >= 5)
        {
            try
            {
                int channel = buf.peekBits(12, 7);
                // The count sits at bit 30, after the type, subtype, channel, both flags and the
                // three colour fields.
                int count = buf.peekBits(7, 30);
                int size = 37 + (44 * count);
                size = (size + 7) >> 3;

                // Nothing is consumed unless the whole record is present; otherwise the result
                // stays null.
                if (remainingBits >= size)
                {
                    byte[] bytes = new byte[size];
                    buf.readBytes(bytes, size);

                    result = new PUPRawPacket();
                    result.setHeader(channel, typeCode, subType, bytes);
                }
            }
            catch (ProtocolException ex)
            {
                handleError(ex, "ImpressionPacket.makeRaw");
            }
        }

        return result;
    }

}
