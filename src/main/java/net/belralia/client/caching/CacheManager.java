package net.belralia.client.caching;

import net.belralia.client.Glyph;
import net.belralia.client.NetConfig;
import net.belralia.client.RuntimeStats;
import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * This class manages the system caching area
 *
 */

public class CacheManager {
    /**
     * Ring buffer of cached status segments.
     */
    private static int statusIndex, statusCapacity;
    private static StatusSegment statuses[];

    /**
     * Ring buffer of cached payload packets.
     */
    private static int packetIndex, packetCapacity;

    private static PayloadPacket packets[];

    /**
     * Ring buffer of cached segments.
     */
    private static int segmentIndex, segmentCapacity;

    private static Segment segments[];

    /**
     * Ring buffer of cached dictionary packets.
     */
    private static int dictionaryIndex, dictionaryCapacity;

    private static DictionaryPacket dictionaries[];

    private static GlyphCache glyphCache;

    private CacheManager() {

    }

    /**
     * Linear scan that returns the first slot whose id matches. With duplicate ids that is the
     * lowest slot, not necessarily the newest. Returns -1 when nothing matches or the array is
     * null.
     */
    private synchronized static int findIndex(int id, CacheCounter items[]) {
        int idx = -1;
        if (items != null) {
            for (int x = 0; x < items.length; ++x) {
                if ((items[x] != null) && (items[x].getCacheId() == id)) {
                    return x;
                }
            }
        }
        return idx;
    }

    public synchronized static Glyph getGlyph(int id) {
        return glyphCache.fetchGlyph(id);
    }

    public synchronized static Glyph lookupGlyph(Glyph gInfo, int tVersion) {
        return glyphCache.loadGlyph(gInfo, tVersion);
    }

    /**
     * Must run before any other method: until then the arrays and glyphCache are null. Calling it
     * again drops every cached entry. A capacity of zero makes each later add throw
     * ArithmeticException from the modulo; a negative one throws here.
     */
    public static void initialize() {
        statusIndex = -1;
        statusCapacity = NetConfig.statusCacheSize;
        statuses = new StatusSegment[statusCapacity];

        packetIndex = -1;
        packetCapacity = NetConfig.payloadCacheSize;
        packets = new PayloadPacket[packetCapacity];
        RuntimeStats.resetIdleTime(); // no packet is held, so none counts in idleStart

        segmentIndex = -1;
        segmentCapacity = NetConfig.segmentCacheSize;
        segments = new Segment[segmentCapacity];

        dictionaryIndex = -1;
        dictionaryCapacity = NetConfig.dictionaryCacheSize;
        dictionaries = new DictionaryPacket[dictionaryCapacity];

        glyphCache = new GlyphCache();
    }

    /**
     * Only empties the slot; the ring index does not move, so the slot is refilled when the ring
     * comes round.
     */
    public synchronized static void removeSegment(Segment segment) {
        int idx = findIndex(segment.segmentId, segments);
        if (idx != -1) {
            segments[idx] = null;
        }
    }

    public synchronized static void addPacket(PayloadPacket ubp) {
        // Index starts at -1, so the first add lands in slot 0. Once the ring is full the oldest
        // slot is overwritten, e.g. capacity 3 fills slots 0, 1, 2, 0.
        packetIndex = ++packetIndex % packetCapacity;
        PayloadPacket old = packets[packetIndex];
        if (old != null) {
            // Each resident packet counts payload length plus 40 in idleStart, e.g. 100 bytes adds
            // 140. Subtracting the evicted entry keeps the total equal to the sum over packets
            // still held.
            RuntimeStats.idleStart -= old.payload.length + 40;
        }
        packets[packetIndex] = ubp;
        RuntimeStats.idleStart += (ubp.payload.length + 40);
    }

    public synchronized static void addStatus(StatusSegment status) {
        statusIndex = ++statusIndex % statusCapacity;
        statuses[statusIndex] = status;
    }

    public synchronized static void addDictionary(DictionaryPacket dictionary) {
        dictionaryIndex = ++dictionaryIndex % dictionaryCapacity;
        dictionaries[dictionaryIndex] = dictionary;
    }

    public synchronized static boolean checkPacket(int packetId, PUPRawPacket upr) {
        return glyphCache.putPacket(packetId, upr);
    }

    /**
     * Empties the glyph cache first, then every ring, each of which starts again at slot 0.
     */
    public final synchronized static void resetAll() {
        glyphCache.clear();
        clearPackets();
        clearAll();
    }

    public synchronized static void setGlyphBase(int packetId) {
        glyphCache.setBase(packetId);
    }

    public synchronized static void addSegment(Segment segment) {
        segmentIndex = ++segmentIndex % segmentCapacity;
        segments[segmentIndex] = segment;
    }

    public synchronized static PUPRawPacket getRawPacket(int packetId) {
        return glyphCache.getPacket(packetId);
    }

    public final synchronized static void clearMemory() {
        glyphCache.clear();
    }

    public synchronized static DictionaryPacket getDictionary(int id) {
        DictionaryPacket dp = null;
        int idx = findIndex(id, dictionaries);
        if (idx != -1) {
            dp = dictionaries[idx];
        }
        return dp;
    }

    public final synchronized static void clearPackets() {
        // Resetting to -1 makes the next add write slot 0.
        packetIndex = -1;
        for (int i = 0; i < packetCapacity; ++i) {
            if (packets[i] != null) {
                // Each dropped packet takes its cost off idleStart, as an eviction in addPacket does.
                RuntimeStats.idleStart -= packets[i].payload.length + 40;
            }
            packets[i] = null;
        }
        System.gc();
    }

    public final synchronized static void clearAll() {
        dictionaryIndex = -1;
        for (int i = 0; i < dictionaryCapacity; ++i) {
            dictionaries[i] = null;
        }

        statusIndex = -1;
        for (int i = 0; i < statusCapacity; ++i) {
            statuses[i] = null;
        }

        segmentIndex = -1;
        for (int i = 0; i < segmentCapacity; ++i) {
            segments[i] = null;
        }

        System.gc();
    }

    public synchronized static void removeDictionary(int id) {
        int idx = findIndex(id, dictionaries);
        if (idx != -1) {
            dictionaries[idx] = null;
        }
    }

    public synchronized static Class getOwnerClass() {
        return CacheManager.class;
    }

    public synchronized static Segment getSegment(int id) {
        Segment si = null;
        int idx = findIndex(id, segments);
        if (idx != -1) {
            si = segments[idx];
        }
        return si;
    }

    public synchronized static int getGlyphCount() {
        return glyphCache.getCount();
    }

    public synchronized static PayloadPacket getPacketEntry(int id) {
        PayloadPacket eb = null;
        int idx = findIndex(id, packets);
        if (idx != -1) {
            eb = packets[idx];
        }
        return eb;
    }

    /**
     * A locked status is never handed out: the first lookup removes it, so later lookups also
     * return null.
     */
    public synchronized static StatusSegment getStatus(int id) {
        StatusSegment cs = null;
        int idx = findIndex(id, statuses);
        if (idx != -1) {
            cs = statuses[idx];
            // locked entries are evicted instead of returned
            if (cs.locked) {
                statuses[idx] = null;
                cs = null;
            }
        }
        return cs;
    }

    public synchronized static boolean hasUnsavedGlyphs() {
        return glyphCache.hasUnsaved();
    }

    public synchronized static int getGlyphBase() {
        return glyphCache.getBase();
    }

    public synchronized static void removeStatus(int id) {
        int idx = findIndex(id, statuses);
        if (idx != -1) {
            statuses[idx] = null;
        }
    }

    public synchronized static int getLastGlyphIndex() {
        return glyphCache.getLastIndex();
    }

    public synchronized static int getGlyphSpan() {
        return glyphCache.getSpan();
    }

}
