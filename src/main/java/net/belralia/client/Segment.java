/*
 * Abstract base that keeps a segment's raw bytes, its repeat count and a fixed-size table of
 * follow-on packets. allocatePackets sizes the table, addPacket fills it in order, and
 * getTotalSize adds up the sizes. The boxed identifier is built once from segmentId and cached.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * A segment holding its raw data and the packets that follow it.
 */
public abstract class
	Segment
		extends PacketSegment
{
	private PUPRawPacket[]  packets = null;
	private int 			count = 0;
	private Integer         cachedIdentifier = null;

	protected   int         repeatCount = 0;
	protected   byte[]      rawData = null;


	public  final
		Integer
			getIdentifier()
	{
	    if ( this.cachedIdentifier == null )
	    {
	        this.cachedIdentifier = new Integer( this.segmentId );
	    }

		return this.cachedIdentifier;
	}


	public  Segment( int   type )
	{
		super( type );
	}


	public  final
		void
			allocatePackets( int  packetCount )
	{
		this.packets = new PUPRawPacket[ packetCount ];
		this.count = 0;
	}


	public  final
		void
			addPacket( PUPRawPacket packet )
	{
		if ( this.count < this.packets.length )
		{
			this.packets[ this.count++ ] = packet;
		}
	}


	/**
	 * Counts 4 bytes plus the raw data, 5 plus the payload for an extra packet, 4 more, then 4
	 * plus the payload for each packet in the array. For 8 raw bytes, no extra packet and two
	 * 10-byte packets: 12+4+28=44.
	 */
	public  final
		long
			getTotalSize()
	{
		long    result = ( 2 +
								1 +
								1 ) +
							this.rawData.length;	//	Raw data.

		if ( this.extraPacket != null )
		//	Include extra packet.
		{
			result += ( 1 +
						    2 +
						    2 ) +
								this.extraPacket.getPayload().length;
		}

		result += 4;

		for ( int   i = 0; i < this.packets.length; ++i )
		{
			result += ( 2 + 2 ) +
						this.packets[ i ].getPayload().length;
		}

		return result;
	}


	public  final
		int
			getRepeatCount()
	{
		return this.repeatCount;
	}


	@Override
	public  final
		int
			getCacheType()
	{
		return 1;
	}


	public  final
		boolean
			isRepeating()
	{
		return ( this.repeatCount > 0 );
	}


	public  final
		PUPRawPacket[]
			getPackets()
	{
		return this.packets;
	}
}
