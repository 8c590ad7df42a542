package net.belralia.client.caching;

import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.shared.ProtocolException;

/**
 * Stores segments, dictionary packets and statuses and looks them up by id; the put methods
 * may throw ProtocolException.
 */
public interface CacheLookup extends CacheEntry {

	public int putEntry(Segment entry) throws ProtocolException;


	public int putPacket(DictionaryPacket packet) throws ProtocolException;


	public int putStatus(StatusSegment status) throws ProtocolException;


	public DictionaryPacket getPacket(int id);


	public StatusSegment getStatus(int id);


	public Segment getEntry(int id);
}
