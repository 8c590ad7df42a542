/*
 * Tracks dictionary packets by channel, along with the item ids waiting on each. link registers a
 * waiter and looks the packet up. findPacket checks the local map, then the CacheControl source;
 * when both miss, it acquires a slot so the packet is asked for. release accepts a packet only for
 * a tracked channel, stores or merges it through attachPacket, and returns the waiters.
 * encodeSlots and hasPending read the same SlotTable.
 */
package net.belralia.platform.android.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.belralia.client.NetConfig;
import net.belralia.client.Placeholder;
import net.belralia.client.caching.CacheControl;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.platform.android.SlotTable;

public class PupPacketCache
{
	private final int slotCount;
	private Map pendingByPacket;  //<Integer, HashSet<Integer>>
	/**
	 * Maps a channel to its base packet, the one with offset 0. Continuation packets are merged
	 * into these rather than stored here.
	 */
	private Map packetsById;
	private SlotTable usedIds;
	private short[] buffer;
	private CacheControl source;

	public PupPacketCache(CacheControl source, Placeholder base)
	{
		this.slotCount = NetConfig.minFrames;
		this.source = source;
		this.pendingByPacket = new HashMap();
		this.packetsById = new HashMap();
		this.usedIds = new SlotTable(true, NetConfig.requestTimeoutMillis);
		this.buffer = new short[this.slotCount];
	}

	private void attachPacket(DictionaryPacket packet)
	{
		// A non-zero offset marks a continuation packet. It is merged into the base packet for its
		// channel, which findPacket may have to request first, and it is dropped if no base is
		// found.
		boolean isChild = packet.offset != 0;
		
		if(isChild)
		{
			DictionaryPacket packet1 = findPacket(packet.channel);
			
			if(packet1 != null)
				packet1.merge(packet);
		}
		else
			this.packetsById.put(packet.channel, packet);
	}

	public final Set release(DictionaryPacket packet)
	{
		Integer packetID = new Integer(packet.channel);
		Set result = null;
		
		if(this.usedIds.isTracked(packetID))
		{
			this.usedIds.release(packet.channel);
			attachPacket(packet);
			// The waiter set is read with get, not removed, so the same ids come back on each
			// later release for this channel until clear.
			result = (Set)this.pendingByPacket.get(packetID);
		}
		
		return result;
	}
	
	public final DictionaryPacket findPacket(int channel)
	{
		Integer packetID = channel;
		DictionaryPacket packet;
		
		if(this.packetsById.containsKey(packetID))
			packet = (DictionaryPacket)this.packetsById.get(packetID);
		else if((packet = this.source.getPacket(packetID.intValue())) != null)
			this.packetsById.put(packetID, packet);
		else
			this.usedIds.acquire(channel);
		
		return packet;
	}
	
	public final void link(int slotIdx, int channel)
	{
		Integer itemID = new Integer(channel);
		Integer packetID = new Integer(slotIdx);
		Set items = null;

		// The channel is tracked before the lookup, so a packet requested by findPacket below is
		// accepted by release when it arrives.
		this.usedIds.track(packetID);
		
		if(this.pendingByPacket.containsKey(packetID))
			items = (Set)this.pendingByPacket.get(packetID);
		else
			this.pendingByPacket.put(packetID, items = new HashSet());
		
		items.add(itemID);
		
		DictionaryPacket packet = findPacket(slotIdx);
		if(packet != null)
			attachPacket(packet);
	}
	
	public final boolean hasPending() { return this.usedIds.slotCount() > 0; }

	public final short[] encodeSlots(int[] outCount, long now)
	{
		this.usedIds.collectReady(this.buffer, outCount, now);
		return this.buffer;
	}

	public final void clear()
	{
		this.pendingByPacket.clear();
		this.usedIds.reset();
		this.packetsById.clear();
	}

	public final void requestPacket(int packetId)
	{
		this.usedIds.acquire(packetId);
	}
}
