package net.belralia.client.caching;

import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

/**
 * Stores payload packets and reads them back by id; the read may throw.
 */
public interface GlyphIndex extends CacheEntry{
	public int putPayload(PayloadPacket payload);

	public PayloadPacket getPayload(int id) throws ProtocolException;
}
