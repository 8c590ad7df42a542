/*
 * Reusable packet header record extending PupPacket, with public fields for length, type, routing,
 * fragmentation, flags, priority, time, arguments and status. Through Resettable, reset() returns
 * these fields to unset values so an instance can be filled again.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.Resettable;

public class PUPCommsPacket extends PupPacket implements Resettable {
	
	public int	totalLength;
	public int	messageType;
	public int	channelId;
	public int	sourceId;
	public int	fragmentCount;
	public int	fragmentIndex;
	public boolean	urgent;
	public boolean compressed;
	public boolean encrypted;
	public short	priority;
	public long timestamp;
	public String[] arguments;
	public byte status;

	public PUPCommsPacket() {
		super();
	}

	@Override
	public final void reset() {
		// Numeric fields use -1 as the unset marker, while status goes back to 0, the flags to
		// false and arguments to null.
		totalLength = -1;
		messageType = -1;
		fragmentIndex = -1;
		fragmentCount = -1;
		sourceId = -1;
		channelId = -1;
		encrypted = false;
		compressed = false;
		urgent = false;
		priority = -1;
		timestamp = -1L;
		arguments = null;
		status = 0;
	}
}
