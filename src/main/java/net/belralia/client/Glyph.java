package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.shared.Resettable;

/**
 * Object class holding the pixels representing a single glyph.
 */
public class
    Glyph
        implements Resettable
{
    public int                  glyphId = 0,
                                bearingX = 0, bearingY = 0,
                                width = 0, height = 0;
    public UberIntArray pixels = null;
    /**
     * True once copyFrom has run. reset hands the array back to the pool only in that case.
     */
    private
        boolean                 shared = false;
    private int                 advance = 0;

    public  final   int
        getAdvance()
    {
        return this.advance;
    }


    /** Copy the source glyph, OR-ing the mask into every pixel.  */
    final   public  void
        copyFrom( Glyph  source, int   orMask )
    {
        this.shared = true;

        this.glyphId = source.glyphId;
        this.advance = source.advance;
        this.bearingX = source.bearingX;
        this.bearingY = source.bearingY;
        this.width = source.width;
        this.height = source.height;

        UberIntArray unshared = source.pixels;
        int           capacity = unshared.length;

        if ( this.pixels == null )
        {
            this.pixels = ObjectPools.obtainIntArray();
        }

        // Sized to the source's length, which is also the copy loop's bound.
        this.pixels.setCapacity( capacity );

        for ( int   i = 0; i < source.pixels.length; ++i )
        {
            this.pixels.set( i, source.pixels.get( i ) | orMask );
        }
    }


    /**
     * Packet fields go into the glyph fields of the same names. Keep this mapping in step with the
     * packet layout.
     */
    final   public  void
        readPacket( PUPGlyphPacket  packet )
    {
        try
        {
            this.shared = false;

            this.glyphId = packet.channel;
            this.advance = packet.advance;
            this.bearingX = packet.bearingX;
            this.bearingY = packet.bearingY;
            this.width = packet.width;
            this.height = packet.height;

            // For example, an 8 x 12 glyph needs 96 ints. Pixel values are not filled in here.
            int capacity = ( this.width * this.height );

            //    Allocate.
            if ( this.pixels == null )
            {
                this.pixels = new UberIntArray( capacity, ( byte )0 );
            }

            //    Truncate or expand.
            this.pixels.setCapacity( capacity );
        }
        catch ( java.lang.OutOfMemoryError  t )
        {
            throw t;
        }
    }


    @Override
    final   public  void
        reset()
    {
        // The id becomes -1, not 0.
        this.glyphId = -1;
        this.advance = 0;
        this.bearingX = this.bearingY = this.width = this.height = 0;

        //    Return the pixel array to the pool if it was taken from it.
        if ( this.shared )
        {
            ObjectPools.releaseIntArray( this.pixels );
        }

        this.pixels = null;
    }


    /**
     * For example, 96 pixels give 24 + 4 * 96 = 408.
     */
    final   public  long
        getMemorySize()
    {
        //    Allow for 6 ints (24 bytes) and 4 bytes per pixel.
        return ( ( this.pixels == null ) ? 24 : ( 24 + ( 4 * this.pixels.length ) ) );
    }

}
