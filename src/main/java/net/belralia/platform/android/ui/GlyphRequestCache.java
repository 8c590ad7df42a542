/*
 * Keeps track of glyphs that CacheManager could not supply and which segments asked for each one.
 * fetchGlyph records a miss under the glyph id, both in a waiter map and in a SlotTable.
 * encodeSlots collects ready slots into a reused short buffer. takeWaiters gets a packet whose
 * channel is a tracked id; it releases that slot and hands back the waiting segment ids. clear
 * empties both structures.
 */
package net.belralia.platform.android.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.belralia.client.Glyph;
import net.belralia.client.NetConfig;
import net.belralia.client.Placeholder;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.platform.android.SlotTable;

public class GlyphRequestCache
{
	/**
	 * Maps a glyph id to the set of segment ids that asked for it while it was missing. An entry
	 * leaves the map only through takeWaiters or clear.
	 */
	private Map pendingRequests;  //<Integer, HashSet<Integer>>
	private final int capacity;
	private SlotTable usedSlots;
	private short[] buffer;

	public GlyphRequestCache(Placeholder base)
	{
		// The buffer length comes from NetConfig.requestBatchSize and stays fixed for the life of
		// the object.
		this.capacity = NetConfig.requestBatchSize;
		this.pendingRequests = new HashMap();
		this.usedSlots = new SlotTable(true, NetConfig.requestTimeoutMillis);
		this.buffer = new short[this.capacity];
	}

	/**
	 * The packet's channel is used as the glyph id key. An untracked channel changes nothing and
	 * returns null, so an unrequested or repeated reply yields no waiters.
	 */
	public final Set takeWaiters(PUPRawPacket packet)
	{
		Integer packetID = new Integer(packet.channel);
		Set result = null;
		
		if(this.usedSlots.isTracked(packetID))
		{
			this.usedSlots.release(packet.channel);
			result = (Set)this.pendingRequests.remove(packetID);
		}
		
		return result;
	}

	/**
	 * On a cache miss, records segmentID as waiting and returns null; a repeated segment is stored
	 * only once. Any exception also returns null.
	 */
	public final Glyph fetchGlyph(int glyphID, int segmentID)
	{
		try
		{
			Glyph g = CacheManager.getGlyph(glyphID);
			
			if(g == null)
			{
				Set objs = null;
				Integer keyEntry = new Integer(glyphID);
				Integer objEntry = new Integer(segmentID);
	
				if(this.pendingRequests.containsKey(keyEntry))
					objs = (Set)this.pendingRequests.get(keyEntry);
				else
					this.pendingRequests.put(keyEntry, objs = new HashSet());
				
				objs.add(objEntry);
				// Acquire and track together are what let a later takeWaiters call for this id
				// succeed. A second miss for the same glyph repeats both calls.
				this.usedSlots.acquire(keyEntry.intValue());
				this.usedSlots.track(keyEntry);
			}
		
			return g;
		}
		catch(Exception ex)
		{
			
		}
		
		return null;
	}

	/**
	 * collectReady fills the shared buffer and outCount. The same array is returned on every call,
	 * so the caller must read it before calling again.
	 */
	public final short[] encodeSlots(int[] outCount, long now)
	{
		this.usedSlots.collectReady(this.buffer, outCount, now);
		return this.buffer;
	}

	public final boolean hasPending() { return this.usedSlots.slotCount() > 0; }

	public final void clear()
	{
		this.pendingRequests.clear();
		this.usedSlots.reset();
	}
}
