/*
 * Declares the callbacks an implementer receives from the comms layer: plain values for messages,
 * changed settings, text and flags, and decoded packet and segment objects for chunks, frames,
 * acknowledgements, fragments and retries, plus a final close notice with no arguments. It holds
 * no state and fixes no order of calls.
 */
package net.belralia.client.comms;

import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;

/**
 * 
 * Registered thin callback abstraction
 *
 */
public interface CommsListener {
	
	void onMessage(int id, int type, long code, int count, byte posCode, int color, String tag);
	
	void onChanged(int index, Object value);
	
	void onText(int segmentId, String text);
	
	void onCodedText(int port, String localAddress, int localPort);
	
	void onChunk(Segment segment);
	
	void onRawPacket(PUPRawPacket packet);
	
	void onPacket(PayloadPacket packet);
	
	void onFrame(AdvertPlaylistPacket packet);
	
	void onAck(DictionaryPacket packet);

	void onQueued(StatusSegment packet);
	
	void onFlags(boolean blink, boolean reverse, boolean resetOnStart, int bitmask);
	
	void onCode(int id);
	
	void onFragment(PayloadPacket packet);
	
	void onPacketRetry(PayloadPacket packet);
	
	void onAcknowledged(int id);
	
	void onClose();
	
}
