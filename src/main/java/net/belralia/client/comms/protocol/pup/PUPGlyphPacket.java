package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.Resettable;

public class PUPGlyphPacket extends PupPacket implements Resettable
{
    public int originX;
    public int originY;
    public int advance;
    public int width;
    public int height;
    public ByteArray bitmap;

    public PUPGlyphPacket()
    {
        try
        {
            bitmap = new ByteArray(40);
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }
    }

    @Override
    public final void reset()
    {
        channel = -1;
        originX = 0;
        width = 0;
        height = 0;
        originY = 0;
        advance = 0;
        bitmap.reset();
    }
}
