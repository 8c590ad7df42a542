/*
 * Holds one decoded playlist entry: a 3-bit kind and a 16-bit id range.
 */
package net.belralia.client.comms.protocol.pup;

public final class AdvertPlaylistItem {
	public int startId;
	public int endId;
	public int kind;
}
