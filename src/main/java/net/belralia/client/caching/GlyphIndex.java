package net.belralia.client.caching;

import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

/**
 * Maps payload packets to indices and back; lookup by index may throw.
 */
public interface GlyphIndex extends CacheEntry{
	public int indexOfGlyph(PayloadPacket glyph);

	public PayloadPacket glyphAt(int i) throws ProtocolException;
}
