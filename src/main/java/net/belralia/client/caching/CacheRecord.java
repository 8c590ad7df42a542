/*
 * Holds the metadata for one cached item and moves it to and from a PacketBuffer in a fixed field
 * order. Its total is kept as a base plus an accumulated delta, and its changed flag as a pending
 * mark; getTotal and isChanged see neither until commit folds them in. The key is fixed at
 * construction and never serialized.
 */
package net.belralia.client.caching;

import net.belralia.client.NetConfig;
import net.belralia.client.PacketBuffer;

public final class CacheRecord {
	static final int MAGIC_WORD = 28031984;
    private String name;														// the cache name
    private long key;                                                           // the cache key
    private long offset;                                                        // offset of this entry
	private long timestamp;
	private int version;
	private int revision;
	private int total;
	private int delta;
	private boolean changed;
	private byte kind;
	private int base = 0;
	private int extra;

	/**
	 * Set by markPending and cleared by update; only commit reads it, copying it into changed.
	 */
	private volatile boolean pending;

    public CacheRecord(final String name, final long key) {
        this.name = name;
        this.key = key;
		offset = 0;
		timestamp = System.currentTimeMillis();
		revision = 0;
    }

	public final long getOffset() {
		return offset;
	}

	public final void setVersion(final int version) {
		this.version = version;
	}

	public final void setOffset(final long offset) {
		this.offset = offset;
	}

	/**
	 * Clears the pending mark, so a commit straight after an update records changed as false.
	 */
	public final synchronized void update(final long offset, final byte kind, final int extra) {
		this.offset = offset;
		this.kind = kind;
		this.extra = extra;
		pending = false;
	}

	/**
	 * Must consume fields in exactly the order and widths write produces, including the two
	 * placeholder longs; key, base and delta are not in the stream and keep their current values.
	 * Always returns true.
	 */
	public final synchronized boolean read(final PacketBuffer buffer) {
		buffer.rewind();
		buffer.readInt();									// magic word, not checked
		name = buffer.readString();
		offset = buffer.readLong();
		timestamp = buffer.readLong();
		revision = buffer.readInt();
		total = buffer.readInt();
		changed = buffer.readBoolean();
		buffer.readLong();									// free
		buffer.readLong();									// free
		version = buffer.readInt();
		kind = buffer.readByte();
		extra = buffer.readInt();
		return true;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final synchronized void setBase(final int base) {
        this.base = base;
    }

	public final void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Rewinds first, so each record overwrites the buffer from position zero.
	 */
	public final synchronized void write(final PacketBuffer buffer) {
		// write the magic word
		buffer.rewind();
		buffer.writeInt(MAGIC_WORD);
		buffer.writeString(name);
		buffer.writeLong(offset);
		buffer.writeLong(timestamp);
		buffer.writeInt(revision);
		buffer.writeInt(total);
		buffer.writeBoolean(changed);
		buffer.writeLong(0L);							// free
		buffer.writeLong(0L);							// free
		buffer.writeInt(version);
		buffer.writeByte(kind);
		buffer.writeInt(extra);
	}

    public final long getKey() {
        return key;
    }

    /**
     * Only accumulates: base 10, then addDelta(3) and addDelta(2), leaves getTotal unchanged until
     * commit makes it 15.
     */
    public final synchronized void addDelta(final int amount) {
        this.delta += amount;
    }

	/**
	 * Writes fourteen NetConfig settings, none of them this record's fields, as ints from position
	 * zero, replacing whatever write put in the same buffer.
	 */
	public final synchronized void writeConfig(final PacketBuffer pkt) {
		pkt.rewind();
		pkt.writeInt(NetConfig.qualityPercent);
		pkt.writeInt(NetConfig.glyphCacheSize);
		pkt.writeInt(NetConfig.glyphSubCaches);
		pkt.writeInt(NetConfig.dictionaryCacheSize);
		pkt.writeInt(NetConfig.statusCacheSize);
		pkt.writeInt(NetConfig.segmentCacheSize);
		pkt.writeInt(NetConfig.payloadCacheSize);
		pkt.writeInt(NetConfig.workerQueueSize);
		pkt.writeInt(NetConfig.inboundQueueSize);
		pkt.writeInt(NetConfig.outboundQueueSize);
		pkt.writeInt(NetConfig.smallPoolSize);
		pkt.writeInt(NetConfig.largePoolSize);
		pkt.writeInt(NetConfig.requestBatchSize);
		pkt.writeInt(NetConfig.minFrames);
	}

	public final boolean isChanged() {
		return changed;
	}

	public final int getVersion() {
		return version;
	}

	public final byte getKind() {
		return kind;
	}

	public final int getExtra(){
		return extra;
	}

	public final int getTotal() {
		return total;
	}

	public synchronized final void markPending() {
		pending = true;
	}

	public synchronized final void commit() {
		changed = pending;
		total = base + delta;
	}
	/**
	 * Leaves total and changed at their last committed values.
	 */
	public synchronized final void reset() {
		base = 0;
		delta = 0;
	}


}
