/*
 * Declares what a client cache implementation must expose: index-based insert and lookup of
 * segments, statuses, payloads, dictionary packets and sprite zones, hit, miss and byte counters,
 * limits, state flags and listener registration. Only setLoaded declares the checked
 * ProtocolException, so callers of every other method need not handle it.
 */
package net.belralia.client.caching;

import net.belralia.client.Segment;
import net.belralia.client.SpriteImage;
import net.belralia.client.StatusSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

/**
 * Operations a client cache offers: adding and fetching entries, packets and payloads by index,
 * statistics, limits, listener and lifecycle.
 */
public interface CacheControl {

    public void addPacket(DictionaryPacket entry);

    public void addPayload(PayloadPacket payload);

    public void addEntry(Segment entry);

    /**
     * The offset, kind, version and changed parameters have the same types as the matching fields
     * of CacheRecord.
     */
    public void store(int index, long offset, byte kind, int version,
	    boolean changed);

    public Segment getEntry(int i);

    public StatusSegment getStatus(int i);

    public PayloadPacket getPayload(int i);

    public void setTarget(boolean enable, StatusSegment target);

    public void sweep();

    public void setLoaded(boolean loaded) throws ProtocolException;

    public void reset();

    public SpriteImage getZone(int i);

    public DictionaryPacket getPacket(int i);

    public int count();

    public boolean isFull();

    public boolean isEnabled();

    public void setDirty(boolean enable);

    public void setResuming(boolean resuming);

    public long getHits();

    public long getMisses();

    public long getByteTotal();

    public void setLimit(int records);

    public void flush();

    public void close();


    public void setListener(CacheListener listener);

	public void remove(int contentId);

	public void release();

	public int getWidth();

	public int getHeight();

	public long[] getOffsets();

	public byte getFlags();
}
