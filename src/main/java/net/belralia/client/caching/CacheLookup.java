package net.belralia.client.caching;

import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.shared.ProtocolException;

/**
 * Index lookups between cached items and positions; the index-of methods may throw
 * ProtocolException.
 */
public interface CacheLookup extends CacheEntry {

	public int indexOfEntry(Segment entry) throws ProtocolException;


	public int indexOfPacket(DictionaryPacket packet) throws ProtocolException;


	public int indexOfTarget(StatusSegment target) throws ProtocolException;


	public DictionaryPacket packetAt(int index);


	public StatusSegment targetAt(int index);


	public Segment entryAt(int index);
}
