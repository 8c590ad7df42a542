/*
 * Decodes a playlist message into a header id range and up to seven fixed-size items, and reports
 * itself to the cache as type 5, id 0. create peeks the item count at bit 4 and checks that the
 * whole byte-rounded message is available. Only then does the private constructor read it, so a
 * short buffer yields null rather than a partial read.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.CacheCounter;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class AdvertPlaylistPacket extends PupPacket implements CacheCounter {
	public int count;
	public AdvertPlaylistItem[] items;
	public int firstId;
	public int lastId;

	private AdvertPlaylistPacket(ByteBuf byteBuf) {
		this.typeCode = byteBuf.readBits(4);
		int itemCount = byteBuf.readBits(3);
		byteBuf.readBits(1);
		this.firstId = byteBuf.readBits(16);
		this.lastId = byteBuf.readBits(16);
		this.count = itemCount;
		this.items = new AdvertPlaylistItem[itemCount];

		for (int i = 0; i < itemCount; ++i) {
			AdvertPlaylistItem item = new AdvertPlaylistItem();
			item.kind = byteBuf.readBits(3);
			item.startId = byteBuf.readBits(16);
			item.endId = byteBuf.readBits(16);
			this.items[i] = item;
		}
        // The header is 40 bits, or 5 bytes, and each item is 35 bits, with the item bits rounded
        // up to whole bytes. Example: 2 items give ((7+70)>>3)+5 = 14 bytes.
        this.length =  ((7 + itemCount * 35) >> 3) + 5;
	}

	public static AdvertPlaylistPacket create(ByteBuf byteBuf, int bitsLeft) {
		AdvertPlaylistPacket packet = null;
		if (bitsLeft >= 5) {
			try {
				if (bitsLeft >= ((7 + byteBuf.peekBits(3, 4) * 35) >> 3) + 5) {
					packet = new AdvertPlaylistPacket(byteBuf);
				}
			} catch (ProtocolException ex) {
				PupPacket.handleError(ex, "AdvertPlaylistPacket.make");
			}
		}
		return packet;
	}

	@Override
	public final byte[] getPayload() {
		return null;
	}

	@Override
	public final int getCacheType() {
		return 5;
	}

	@Override
	public final int getCacheId() {
		return 0;
	}
}
