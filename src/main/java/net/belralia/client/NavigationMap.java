package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

/**
 * Navigation map read from a raw packet: a type, a value and an optional
 * secondary field per entry.
 */
public class NavigationMap implements Resettable {

    public  boolean hasSecondary = false;
    public  int     sourceId = -1, pathMask = 0, extraCount = 0;
    public  int[]   primary = null, types = null, flags = null;
    private int     entryBits = 0;
    public  int     bitCount = 0;

    /** Number of set bits in the low 24 bits; used to size the entry tables. */
    final static private int countSetBits( int bitSet )
    {
        int result = 0;

        for ( int  i = 0, b = 0x01; i < 24; ++i, b <<= 1 )
        {
            if ( ( bitSet & b ) != 0 )
            {
                ++result;
            }
        }

        return result;
    }


    /**
     * Peeks at the header, then reads exactly the map's byte length with readBytes. It returns
     * null, without calling readBytes, when fewer than 8 bytes are present or the whole map has
     * not yet arrived.
     */
    final static public PUPRawPacket
        makeRaw( int   segmentId, ByteBuf  buffer, int  dataLength )
    {
        PUPRawPacket    result = null;

        try
        {
            //    Need at least 8 bytes to extract the header.
            if ( dataLength >= 8 )
            {
                // The peek offsets 21, 22, 46 and 54 match initialise's sequential reads: 21
                // skipped bits, then 1, 24, 8 and 4 bits, ending at bit 58.
                boolean         hasSecondary =
                                    ( buffer.peekBits( 1, 21 ) == 1 );
                int             bitSet = buffer.peekBits( 24, 22 ),
                                dataBits = 0,
                                extraCount = buffer.peekBits( 8, 46 ),
                                bitCount = countSetBits( bitSet ),
                                totalBytes;

                //    A 58-bit header is followed by one entry per path:
                //    a 2-bit type, the value bits and, if present, a
                //    3-bit secondary field.
                dataBits =
                    ( 58 + // header bits
                        ( ( ( 4 +
                              //    Get number of bits in path fields.
                              buffer.peekBits( 4, 54 ) ) +
                              2 +
                              //    Length of a secondary path section is 3 bits.
                              ( hasSecondary ? 3 : 0 ) ) *
                                    ( bitCount + extraCount ) ) );

                // Rounds up to whole bytes, so 123 bits become 16 bytes.
                totalBytes = ( ( dataBits + 7 ) >> 3 );

                if ( dataLength >=  totalBytes )
                {
                    byte[]  payload = new byte[ totalBytes ];

                    buffer.readBytes( payload, payload.length );

                    result = new PUPRawPacket();
                    result.setPayload( segmentId, 0, payload );
                }
            }
        }
        catch ( ProtocolException  e )
        {
            PupPacket.handleError( e, "NavigationMap.makeRaw" );
        }

        return result;
    }


	/**
	 * Header fields are read in order, so the skips must stay in place. pathMask holds the raw
	 * 24-bit set and bitCount holds its number of set bits. The pooled buffer is released in
	 * finally, even after an error.
	 */
	final   public  void
		initialise( int          segmentId, PUPRawPacket   packet )
	{
		ByteBuf inBuffer = ObjectPools.obtainByteBuf();

		try
		{
            this.sourceId = segmentId;

			inBuffer.setData( packet.getPayload() );

            //    Skip the first 20 bits.
            inBuffer.readBits( 20 );

            //    Skip one unused bit.
            inBuffer.readBits( 1 );

            this.hasSecondary = ( inBuffer.readBits( 1 ) == 1 );
			this.pathMask = inBuffer.readBits( 24 );
            this.extraCount = inBuffer.readBits( 8 );
            this.bitCount = countSetBits( this.pathMask );

            {
                int     size = ( this.bitCount + this.extraCount );

			    this.primary = new int[ size ];
                this.types = new int[ size ];

                if ( this.hasSecondary )
                {
                    this.flags = new int[ size ];
                }
            }

            // The value width runs from 4 to 19 bits.
            this.entryBits = ( 4 + inBuffer.readBits( 4 ) );

            for ( int  i = 0; i < this.primary.length; ++i )
            {
                this.types[ i ] = inBuffer.readBits( 2 );
                this.primary[ i ] = inBuffer.readBits( this.entryBits );

                if ( this.hasSecondary )
                {
                    this.flags[ i ] = inBuffer.readBits( 3 );
                }
            }
		}
        catch ( ProtocolException  e )
        {
            PupPacket.handleError( e, "NavigationMap.initialise" );
        }
        catch ( OutOfMemoryError t )
        {
            throw t;
        }
		finally
		{
			ObjectPools.releaseByteBuf( inBuffer );
		}
	}


	final   public  boolean
		isSourceSet()
	{
		return ( this.sourceId != -1 );
	}


    /**
     * sourceId -1 makes isSourceSet false again.
     */
    @Override
    final   public  void
        reset()
    {
        this.sourceId = -1;
        this.pathMask = 0;
        this.primary = null;
        this.types = null;
        this.hasSecondary = false;
        this.flags = null;
    }

}
