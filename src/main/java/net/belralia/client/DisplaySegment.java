/*
 * Decodes a fixed 64-bit display-segment header. makeRaw reads 8 bytes from a stream into a raw
 * packet tagged with the segment id. The packet constructor unpacks the id, repeat count, row
 * height and packet count from an 8-byte payload laid out the same way. It then sizes the packet
 * table that Segment fills afterwards. Equality depends on the segment id alone.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * A display segment read from a raw packet.
 */
public final class
	DisplaySegment
		extends Segment
{
    /**
     * Row height in pixels; list placeholders take it from their ScrollArea entry.
     */
    public int height;

    /**
     * Returns null when fewer than 8 bytes are available, or when peeking or reading fails, which
     * is reported to PupPacket.handleError. Otherwise the 12-bit id at bit offset 7 tags a new raw
     * packet holding 8 bytes read from the buffer.
     */
    final static public PUPRawPacket
        makeRaw( int         typeMask,
                 int         statusMask,
                 ByteBuf  inBuffer,
                 int         dataLength )
    {
        PUPRawPacket    result = null;

        //    Need at least 8 bytes.
        if ( dataLength >= 8 )
        {
            try
            {
                int             segmentId =
                                    inBuffer.peekBits( 12, 7 );

                byte[]          payload = new byte[ 8 ];

                inBuffer.readBytes( payload, payload.length );

                result = new PUPRawPacket();
                result.setHeader( segmentId, typeMask, statusMask, payload );
            }
            catch ( ProtocolException  e )
            {
                PupPacket.handleError( e, "DisplaySegment.makeRaw" );
            }
        }

        return result;
    }


	public  DisplaySegment()
	{
	    super( 1 );
	}


	/**
	 * Reads 7 skipped bits, then 12 bits each for segment id, repeat count, an ignored field and
	 * height, then 9 bits of packet count. That is 64 bits, exactly the 8-byte payload, so the
	 * packet count is at most 511. On ProtocolException, fields read so far keep their values, and
	 * finally returns the pooled buffer in every case.
	 */
	public  DisplaySegment( PUPRawPacket packet )
	{
		super( 1 );

		ByteBuf inBuffer = null;

		try
		{
            this.rawData = packet.getPayload();

            inBuffer = ObjectPools.obtainByteBuf();
			inBuffer.setData( this.rawData );

            //    Skip 7 bits.
            inBuffer.readBits( 7 );

            this.segmentId = inBuffer.readBits( 12 );
            this.repeatCount = inBuffer.readBits( 12 );
			
			//	Skip 12 bits.
			inBuffer.readBits( 12 );

            this.height = inBuffer.readBits( 12 );

            //    The next 9 bits give the number of packets in this segment.
            allocatePackets( inBuffer.readBits( 9 ) );
		}
		catch ( ProtocolException  e )
		{
		    PupPacket.handleError( e, "DisplaySegment.extractFromRaw" );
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
	
	
	/**
	 * Any two DisplaySegment objects with the same segment id are equal, whatever their other
	 * fields; null and other types give false.
	 */
	@Override
	public  final
        boolean
            equals( Object  other )
    {
    	boolean	result = false;
    	
		if ( other instanceof DisplaySegment )
		{
			DisplaySegment	obj = ( DisplaySegment )other;
			result = ( obj.segmentId == this.segmentId );
		}
		
		return result;
    }
	
}
