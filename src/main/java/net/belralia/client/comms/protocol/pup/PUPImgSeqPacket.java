/*
 * Sizes, extracts and decodes an image sequence: a signed origin, a frame count, an escape-pair
 * count (frameSize), a compression flag and one control byte per frame. makeRaw peeks both counts
 * from the 48-bit header and copies the record into a PUPRawPacket. read parses the same layout
 * into a newly allocated pixelData array, with two extra bytes after each 0xFF control byte. Both
 * use computeSize, so the length read reports is the length that was extracted.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPImgSeqPacket extends PupPacket implements Resettable
{
    public int originX;
    public int originY;
    public int frameCount;
    public boolean compressed;
    public byte[] pixelData;
    private int frameSize;

    private static int computeSize(int frameCount, int frameSize)
    {
        // 48 header bits, 8 per frame and 16 per escape pair: 2 frames with frameSize 1 give (48 +
        // 16 + 16 + 7) >> 3 = 10 bytes.
        int size = 48 + (frameCount * 8) + (frameSize * 16);
        return (size + 7) >> 3;
    }

    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        // Six bytes hold the 48-bit header, whose two counts sit at bits 33 and 40.
        if (remainingBits >= 6)
        {
            try
            {
                int frameCount = buf.peekBits(7, 33);
                int frameSize = buf.peekBits(7, 40);
                int size = computeSize(frameCount, frameSize);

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
                handleError(ex, "ImageSequencePacket.makeRaw");
            }
        }

        return result;
    }

    @Override
    public final void reset()
    {
        // Only the pixel array is dropped, because read allocates a fresh one each time.
        pixelData = null;
    }

    public final void read(ByteBuf buf)
    {
        try
        {
            this.typeCode = buf.readBits(4);
            this.subType = buf.readBits(3);
            this.originX = buf.readBits(-13);
            this.originY = buf.readBits(-13);
            this.frameCount = buf.readBits(7);
            this.frameSize = buf.readBits(7);
            this.compressed = (buf.readBits(1) != 0);

            // One byte per frame plus two per escape pair allowed by frameSize.
            pixelData = new byte[frameCount + (frameSize * 2)];
            int index = 0;
            
            for (int i = 0; i < frameCount; i++)
            {
                int control = buf.readByte(8);
                pixelData[index++] = (byte)control;

                // With 3 frames and frameSize 1 the array has 5 bytes: an escape on frame 0 needs
                // 1 + 2 + 2 = 5 and fits, while a second escape on frame 1 needs 3 + 2 + 1 = 6 and
                // ends the loop.
                if (control == (byte)-1 || control == (byte)255)
                {
                    // the escape's two bytes and one for each frame still to come
                    if (index + 2 + (frameCount - 1 - i) > pixelData.length)
                    {
                        break;
                    }

                    // Escape case.
                    pixelData[index++] = buf.readByte(8);
                    pixelData[index++] = buf.readByte(8);
                }
            }

            this.length = computeSize(frameCount, frameSize);
        }
        catch (ProtocolException ex)
        {
            handleError(ex, "ImageSequencePacket.initialise");
        }
    }
}
