/*
 * Holds one decoded glyph: the channel it was declared on, its advance, size and bearings, and its
 * bitmap bytes, all filled in by PUPRawPacket.decode. The bitmap buffer is allocated once per
 * object and reset only empties it, so pooled instances reuse it; reset also returns the channel
 * to -1.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.Resettable;

public class PUPGlyphPacket extends PupPacket implements Resettable
{
    public int advance;
    public int width;
    public int height;
    public int bearingX;
    public int bearingY;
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
        advance = 0;
        bearingX = 0;
        bearingY = 0;
        width = 0;
        height = 0;
        bitmap.reset();
    }
}
