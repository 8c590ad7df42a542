/*
 * Decodes a channel's table of 16-bit entries placed at an offset, and merge overlays such a
 * packet onto an existing table. create peeks the entry count at bit 24. It constructs the packet
 * only when the 4-byte header plus two bytes per entry are available. The cache sees it as type 2,
 * keyed by channel.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.CacheCounter;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class DictionaryPacket extends PupPacket implements CacheCounter {
	public int offset;
	public int[] entries;
    private Integer cachedId;
    private int size;

	public DictionaryPacket() {
    }

	private DictionaryPacket(ByteBuf byteBuf) {
		try {
			this.typeCode = byteBuf.readBits(4);
			this.channel = byteBuf.readBits(12);
			this.offset = byteBuf.readBits(8);
			this.size = byteBuf.readBits(8);
			this.entries = new int[this.size];
			for (int i = 0; i < this.size; ++i) {
				this.entries[i] = byteBuf.readBits(16);
			}
			// Example: a size of 3 gives 4 + 6 = 10 bytes.
			this.length = 4 + 2 * this.size;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "DictionaryPacket.privateCtor");
		}
	}

	public static DictionaryPacket create(ByteBuf byteBuf, int bitsLeft) {
		DictionaryPacket packet = null;
		if (bitsLeft >= 4) {
			try {
				if (bitsLeft >= 4 + 2 * byteBuf.peekBits(8, 24)) {
					packet = new DictionaryPacket(byteBuf);
				}
			} catch (ProtocolException ex) {
				PupPacket.handleError(ex, "DictionaryPacket.make");
			}
		}
		return packet;
	}

	/**
	 * Requires this.entries to be set, since the no-argument constructor leaves it null. When the
	 * incoming range ends past the current table, the table grows to fit and any gap is filled
	 * with -1. Example: a 4-entry table merged with offset 6 and 2 entries becomes length 8, with
	 * slots 4 and 5 set to -1.
	 */
	public final void merge(DictionaryPacket packet) {
		int writeIndex = packet.offset;
        int afterWriteIndex = writeIndex + packet.entries.length;

        try {
	        if (this.entries.length < afterWriteIndex) {
	        	int[] tempEntries = new int[afterWriteIndex];
	        	System.arraycopy(this.entries, 0, tempEntries, 0, this.entries.length);
	        	for (int i = this.entries.length; i < packet.offset; ++i) {
	        		tempEntries[i] = -1;
	        	}
	        	System.arraycopy(packet.entries, 0, tempEntries, packet.offset, packet.entries.length);
	        	this.entries = tempEntries;
	        } else {
	        	System.arraycopy(packet.entries, 0, this.entries, packet.offset, packet.entries.length);
	        }
	        this.size = this.entries.length;
        }
    	catch (OutOfMemoryError oom) {
    		throw oom;
    	}
    }
    
    @Override
    public final byte[] getPayload() {
        return null;
    }

    public final Integer getCachedId() {
        if (this.cachedId == null) {
            this.cachedId = new Integer(this.channel);
        }
        return this.cachedId;
	}

	@Override
	public final int getCacheType() {
		return 2;
	}

	@Override
	public final int getCacheId() {
		return this.channel;
	}
}
