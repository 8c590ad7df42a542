/*
 * Holds three kinds of cached objects in memory, keyed by integer id: Segment entries,
 * DictionaryPacket dictionaries and StatusSegment status records. Each put replaces any earlier
 * object under the same key and adjusts totalSize by the size difference. Once the total reaches
 * NetConfig.maxFileBytes, the put throws ProtocolException -124, after the object is already
 * stored. Put, get, clear and reset are synchronized on the instance, so a map and the total
 * change together. Nothing here touches the database.
 */
package net.belralia.platform.android.storage;

import java.util.HashMap;
import java.util.Map;

import net.belralia.client.NetConfig;
import net.belralia.client.PacketBuffer;
import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.caching.CacheLookup;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.shared.ProtocolException;

public final class MemoryCache extends StorageCache implements CacheLookup {
    private byte[] buffer;
    private PacketBuffer stream;
    /**
     * The three maps hold StatusSegment, DictionaryPacket and Segment values in that order. Each
     * map is keyed by the id that its put method reads from the object.
     */
    private Map dataMap = new HashMap();
    private Map packetMap = new HashMap();
    private Map entryMap = new HashMap();
    /**
     * Sum of the estimated sizes in all three maps. getBytesUsed returns it and isOverLimit compares
     * it to the limit.
     */
    private long totalSize = 0;

    public MemoryCache(StorageSys storageSys, int limit, String name) {
        super(storageSys, limit);
    }

    private void ensureBuffers() {
        if (this.buffer == null) {
            this.buffer = new byte[2048];
        }

        if (this.stream == null) {
            this.stream = new PacketBuffer(this.buffer);
        } else {
            this.stream.rewind();
        }
    }

    /**
     * Leaves totalSize unchanged; only reset resets it to zero.
     */
    public final synchronized boolean clear() {
        try {
            this.dataMap.clear();
            this.packetMap.clear();
            this.entryMap.clear();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final synchronized int putEntry(Segment segment) throws ProtocolException {
        Integer key = segment.getIdentifier();
        if (this.entryMap.containsKey(key)) {
            Segment oldEntry = (Segment) entryMap.get(key);
            // Subtracting the old size before adding the new one keeps the total equal to what is
            // stored. For example, replacing a 300-byte entry with a 500-byte one raises the total
            // by 200.
            totalSize -= oldEntry.getTotalSize();
            entryMap.remove(key);
        }
        this.entryMap.put(key, segment);
        totalSize += segment.getTotalSize();
        // The check runs after the put, so on -124 the entry remains cached and counted.
        if (totalSize >= NetConfig.maxFileBytes) {
            throw new ProtocolException(-124);
        }
        return 0;
    }

    @Override
    public final long getBytesLeft() {
        return NetConfig.maxFileBytes - this.totalSize;
    }

    @Override
    public final synchronized Segment getEntry(int oid) {
        Integer key = oid;
        if (!this.entryMap.containsKey(key)) {
            return null;
        }
        return (Segment) this.entryMap.get(key);
    }

    @Override
    public final synchronized boolean reset() {
        try {
            // Unlike clear, reset also zeroes totalSize. Any exception becomes -120, thrown
            // unchecked.
            ensureBuffers();
            this.dataMap.clear();
            this.packetMap.clear();
            this.entryMap.clear();
            this.totalSize = 0;
            return true;
        } catch (Exception e) {
            ProtocolException protocolException = new ProtocolException(-120, e.getMessage());
            throw sneakyThrow(protocolException);
        }
    }

    @Override
    public final boolean prepare() {
        ensureBuffers();
        if (this.storage.wasUpgraded()) {
            clear();
        }
        return true;
    }

    @Override
    public final synchronized int putPacket(DictionaryPacket packet) throws ProtocolException {
        Integer key = packet.getCachedId();
        if (!this.packetMap.containsKey(key)) {
            // A packet with a nonzero offset whose key is not yet cached is dropped, but the limit
            // check below still runs.
            if (packet.offset == 0) {
                this.packetMap.put(key, packet);
                // Size is estimated as two bytes per entry plus 12, so a packet with 50 entries
                // counts 112 bytes.
                totalSize += ((long) (packet.entries.length * 2)) + 12;
            }
        } else if (packet.offset != 0) {
            // A later part with a nonzero offset is merged into the cached packet, and its size is
            // recounted before and after the merge.
            DictionaryPacket oldEntry = (DictionaryPacket) this.packetMap.get(key);
            totalSize -= ((long) (oldEntry.entries.length * 2)) + 12;
            oldEntry.merge(packet);
            totalSize += ((long) (oldEntry.entries.length * 2)) + 12;
        } else {
            // An offset of 0 for a key that is already cached starts the packet over: the old
            // packet is removed and its size is replaced by the new one's.
            DictionaryPacket oldEntry = (DictionaryPacket) this.packetMap.get(key);
            totalSize -= ((long) (oldEntry.entries.length * 2)) + 12;
            this.packetMap.remove(key);
            this.packetMap.put(key, packet);
            totalSize += ((long) (packet.entries.length * 2)) + 12;
        }
        if (totalSize >= NetConfig.maxFileBytes) {
            throw new ProtocolException(-124);
        }
        return 0;
    }

    @Override
    public final synchronized DictionaryPacket getPacket(int oid) {
        Integer key = oid;
        if (!this.packetMap.containsKey(key)) {
            return null;
        }
        return (DictionaryPacket) this.packetMap.get(key);
    }

    @Override
    public final synchronized int putStatus(StatusSegment status) throws ProtocolException {
        // Same replace-then-count rule as putEntry, using the encoded size.
        Integer key = status.getBoxedSegmentId();
        if (this.dataMap.containsKey(key)) {
            StatusSegment oldDataItem = (StatusSegment) this.dataMap.get(key);
            totalSize -= oldDataItem.encodedSize();
            this.dataMap.remove(key);
        }
        this.dataMap.put(key, status);
        totalSize += status.encodedSize();
        if (totalSize >= NetConfig.maxFileBytes) {
            throw new ProtocolException(-124);
        }
        return 0;
    }

    @Override
    public final long getBytesUsed() {
        return this.totalSize;
    }

    @Override
    public final synchronized StatusSegment getStatus(int oid) {
        Integer key = oid;
        if (this.dataMap.containsKey(key)) {
            StatusSegment oldDataItem = (StatusSegment) this.dataMap.get(key);
            // Each read refreshes the cached status in place. If refresh fails, the trace is
            // printed and the unrefreshed item is still returned.
            try {
                oldDataItem.refresh();
                return oldDataItem;
            } catch (ProtocolException protocolException) {
                protocolException.printStackTrace();
                return oldDataItem;
            }
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
