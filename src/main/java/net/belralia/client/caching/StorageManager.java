/*
 * Buffers cache writes in two ring queues and drains them into backing stores from a background
 * worker, while synchronized read methods look values up in CacheManager memory, then the pending
 * queues, then the stores. Incoming payload packets wait in the inbound queue and go to
 * primaryStore when their channel is at most version, otherwise to secondaryStore; segments,
 * dictionary packets and statuses wait in the outbound queue under tags 1, 2 and 3 until they are
 * written to assetCache. The shared state field steers both sides: 0 before the first flush, 1
 * after flush or release, 2 to 4 for the worker's glyph, outbound and inbound phases, 5 after
 * reset, when many methods return at once, and 6 after setDirty, when lookups give null and the
 * worker exits. A subclass must call init and assign the stores before flush, which prepares them
 * and starts the worker; store then runs the subclass hooks and moves version.
 */
package net.belralia.client.caching;

import net.belralia.client.Segment;
import net.belralia.client.RingCache;
import net.belralia.client.NetConfig;
import net.belralia.client.Util;
import net.belralia.client.Slot;
import net.belralia.client.SpriteImage;
import net.belralia.client.StatusSegment;
import net.belralia.client.RuntimeStats;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.shared.ProtocolException;

public abstract class StorageManager implements Runnable, CacheControl {
    /**
     * Receives errors from the worker's steps, reported with code -1, and the refresh notice from
     * storePayload.
     */
    protected CacheListener errorLog;
    protected FileCache backend;
    /**
     * Drained by saveGlyphs during the worker's glyph phase.
     */
    protected SizedCache glyphStore;
    /**
     * Destination of every item polled from the outbound queue, and the last place getEntry,
     * getPacket and getStatus look.
     */
    protected CacheLookup assetCache;
    /**
     * Receives inbound payloads whose channel is above version, and serves loadPacket for those
     * ids.
     */
    protected GlyphIndex secondaryStore;
    /**
     * Receives inbound payloads whose channel is at most version; storePayload resets it and
     * retries on error -163.
     */
    protected GlyphIndex primaryStore;
    /**
     * Written both under this object's lock and without it (reset, flush), so the drain loops
     * re-read it on every pass to stop promptly after reset.
     */
    protected volatile int state;
    /**
     * Thread priority applied to each worker that startThread creates.
     */
    private int priority;
    private RingCache inboundQueue;
    private RingCache outboundQueue;
    private volatile Thread workerThread;
    private volatile boolean stopRequested;
    /**
     * One array reused by getOffsets and returned to callers, so each call overwrites what an
     * earlier caller received.
     */
    private long[] memoryStats;
    /**
     * Set by store to levelLength; channels and ids up to it belong to primaryStore, higher ones
     * to secondaryStore.
     */
    private int version;

    /**
     * Does no setup: the queues and memoryStats exist only after init, and this class never
     * assigns the five stores, so a subclass has to set them before flush calls prepare on them.
     */
    protected StorageManager() {
    }

    private void startThread() {
        // stopRequested is true once the worker has been told to stop. One that has not yet
        // returned finds another thread in workerThread at its next check and returns, so only
        // one worker runs on. init sets it true so the first flush can start one.
        if (stopRequested) {
            // workerThread is assigned before start, so the new thread's first identity check in
            // run passes.
            workerThread = new Thread(this, "StorageThread");
            workerThread.setPriority(priority);
            stopRequested = false;
            workerThread.start();
        }
    }

    private void stopThread() {
        if (!stopRequested) {
            // workerThread is cleared in the finally below, so a worker woken from sleep is no
            // longer the worker at its next check and returns.
            stopRequested = true;
            try {
                // Interrupting cuts the 250 ms sleep short; run swallows the InterruptedException
                // and leaves at the identity check that follows.
                workerThread.interrupt();
            } catch (Exception ignored) {
            } finally {
                workerThread = null;
            }
        }
    }

    /**
     * Drops CacheManager's in-memory copies, resets the glyph store and trims the backend's
     * entries.
     */
    private void clearMemory() {
        CacheManager.clearMemory();
        glyphStore.reset();
        backend.trimEntries();
    }

    /**
     * Discards pending outbound segments, dictionaries and statuses together with the asset cache
     * they would have been written to.
     */
    private void clearSecondary() {
        CacheManager.clearAll();
        if (outboundQueue != null) {
            outboundQueue.clear();
        }
        assetCache.reset();
    }

    /**
     * Discards pending inbound payloads together with the secondary store; primaryStore is left to
     * setLimit level 1.
     */
    private void clearInbound() {
        CacheManager.clearPackets();
        if (inboundQueue != null) {
            inboundQueue.clear();
        }
        secondaryStore.reset();
    }

    /**
     * Runs in the worker's collection phase and returns how many payloads were stored in this
     * batch. Only items whose store call reported a non-zero byte count add to the caps. For
     * example, with secondaryBatchItems 3, the loop stops after the third stored secondary payload
     * even when more are queued, and the rest wait for the next cycle.
     */
    private synchronized int processPending() throws ProtocolException {
        boolean toPrimary;
        int secondaryCountCap = NetConfig.secondaryBatchItems;
        int secondaryBytesCap = NetConfig.secondaryBatchBytes;
        int primaryCountCap = NetConfig.primaryBatchItems;
        int primaryBytesCap = NetConfig.primaryBatchBytes;
        int primaryBytes = 0;
        int primaryCount = 0;
        int secondaryBytes = 0;
        int secondaryCount = 0;
        // The body always runs once before the first stop test, and a null item stores nothing.
        // After that, polling continues only while the inbound queue has items and neither batch
        // has reached its count or byte cap. Payloads routed to the primary store are capped by
        // primaryBatchItems and primaryBatchBytes, the others by secondaryBatchItems and
        // secondaryBatchBytes.
        for (boolean done = false; !done && state != 5; done = !(!inboundQueue.isEmpty() && secondaryCount != secondaryCountCap && secondaryBytes < secondaryBytesCap && primaryCount != primaryCountCap && primaryBytes < primaryBytesCap)) {
            CacheCounter item = (CacheCounter) inboundQueue.poll();
            int stored;
            if (item == null || !((item instanceof PayloadPacket))) {
                stored = 0;
                toPrimary = false;
            } else {
                PayloadPacket payload = (PayloadPacket) item;
                // Example: with version 7, channel 7 goes to primaryStore and channel 8 to
                // secondaryStore.
                toPrimary = payload.channel <= version;
                stored = toPrimary ? storePayload(payload) : secondaryStore.putPayload(payload);
            }
            // reset can set state 5 from another thread while a store call is running, so the
            // count is dropped and the batch ends.
            if (state == 5) {
                break;
            }
            if (stored != 0) {
                if (toPrimary) {
                    primaryBytes += stored;
                    ++primaryCount;
                } else {
                    ++secondaryCount;
                    secondaryBytes += stored;
                }
            }
            if (isAborted()) {
                break;
            }
        }

        if (state == 5) {
            return 0;
        }
        if (primaryCount != 0) {
            isBusy();
        }
        if (state == 5) {
            return 0;
        }
        // Tested after the batch, so an over-limit secondary store still keeps the payloads
        // written in this pass; collectGarbage catches the exception and reports it.
        if (secondaryStore.isOverLimit()) {
            throw new ProtocolException(-144); // 0xFFFFFF70
        }
        return primaryCount + secondaryCount;
    }

    private static boolean isBusy() {
        return false;
    }

    /**
     * Matches both key and tag, so a segment and a dictionary with the same id do not shadow each
     * other.
     */
    private synchronized CacheCounter findOutbound(int ref, int type) {
        Slot slot = outboundQueue.getByKeyAndTag(ref, type);
        return slot == null ? null : (CacheCounter) slot.value;
    }

    /**
     * Keys each item by its cache id and type tag; the boolean from put is ignored here, unlike in
     * setTarget.
     */
    private synchronized void enqueueOutbound(CacheCounter item) {
        if (state == 5) {
            return;
        }
        outboundQueue.put(item.getCacheId(), item.getCacheType(), item);
    }

    private int storePayload(PayloadPacket packet) throws ProtocolException {
        int result;
        try {
            result = primaryStore.putPayload(packet);
        } catch (ProtocolException err) {
            // On error -163 the primary store is cleared and the write is retried once.
            if (err.getCode() != -163) {
                throw err;
            }
            primaryStore.reset();
            errorLog.onRefresh();
            // A failure on the retry, with any code, propagates to processPending.
            result = primaryStore.putPayload(packet);
        }
        return result;
    }

    /**
     * Matches by key alone; addPayload always uses tag 0, keyed by channel.
     */
    private synchronized CacheCounter findInbound(int ref) {
        Slot slot = inboundQueue.getByKey(ref);
        return slot == null ? null : (CacheCounter) slot.value;
    }

    /**
     * Runs in the worker's outbound phase and always returns 0, which processQueues ignores.
     */
    private synchronized int processOutbound(int limit) throws ProtocolException {
        // The first item is polled before any stop test. After that the loop ends once the queue
        // is empty or limit items have been polled.
        for (boolean done = false; !done && state != 5; done = outboundQueue.isEmpty() | --limit == 0) {
            CacheCounter item = (CacheCounter) outboundQueue.poll();
            if (item != null) {
                // getCacheType is the type tag used as the put tag in enqueueOutbound. Tag 1 is a
                // Segment, 2 a DictionaryPacket and 3 a StatusSegment, matching the tags passed to
                // findOutbound and setTarget.
                switch (item.getCacheType()) {
                    case 1:
                        assetCache.putEntry((Segment) item);
                        break;
                    case 2:
                        assetCache.putPacket((DictionaryPacket) item);
                        break;
                    case 3:
                        assetCache.putStatus((StatusSegment) item);
                        break;
                    default:
                        break;
                }
            }
            if (state == 5 || isAborted()) {
                break;
            }
        }
        // Tested after the batch, so items already written stay in the asset cache; processQueues
        // reports the exception.
        if (state != 5 && assetCache.isOverLimit()) {
            throw new ProtocolException(-124);
        }
        return 0;
    }

    /**
     * Checks the inbound queue before the stores, so a payload not yet drained is still found. Id
     * -1 means none, and any error yields null or whatever was already found.
     */
    private synchronized PayloadPacket loadPacket(int packetId) {
        if (isAborted()) {
            return null;
        }
        if (state == 5 || packetId == -1) {
            return null;
        }
        PayloadPacket payload = null;
        try {
            payload = (PayloadPacket) findInbound(packetId);
            if (isAborted()) return null;
            if (payload != null) return payload;
            try {
                // Ids up to the current version are read from the primary store.
                payload = packetId <= version ? primaryStore.getPayload(packetId) : secondaryStore.getPayload(packetId);
                if (isAborted()) return null;
            } catch (ProtocolException ignored) {
            }
        } catch (Exception ignored) {
        }
        return payload;
    }

    private synchronized boolean isHalfFull() {
        // The outbound queue is built with capacity outboundQueueSize, so the shift tests half
        // of it. For example, a capacity of 40 reports true from 20 entries.
        return outboundQueue != null && outboundQueue.size() >= (NetConfig.outboundQueueSize >> 1);
    }

    private boolean isAborted() {
        return state == 6;
    }

    private synchronized void saveGlyphs() {
        try {
            // Locks the same object that setTarget holds while removing a status from
            // CacheManager.
            synchronized (CacheManager.getOwnerClass()) {
                // Saving is skipped while fewer than 25 indices lie past the glyph base, and when
                // nothing was saved. Its duration is added to maxRecorded.
                if (CacheManager.getGlyphSpan() < 25) {
                    return;
                }
                RuntimeStats.saveCount++;
                long startMillis = System.currentTimeMillis();
                int saved = glyphStore.saveUnsaved();
                long elapsedMillis = System.currentTimeMillis() - startMillis;
                RuntimeStats.maxRecorded = elapsedMillis + RuntimeStats.maxRecorded;
                if (saved == 0) {
                    return;
                }
                // Passes the number of glyphs saved to the backend.
                backend.setMode(saved);
            }
        } catch (Throwable ex) {
            // Every Throwable is reported and swallowed, so the worker goes on to the outbound
            // phase.
            errorLog.onChanged(-1, ex);
        }
    }

    private synchronized void collectGarbage() {
        try {
            RuntimeStats.queueSize++;
            long startMillis = System.currentTimeMillis();
            // Drains inbound payloads; its duration is added to RuntimeStats.minRecorded, and a
            // thrown ProtocolException skips that timing and the System.gc call.
            processPending();
            long elapsedMillis = System.currentTimeMillis() - startMillis;
            RuntimeStats.minRecorded = elapsedMillis + RuntimeStats.minRecorded;
            System.gc();
        } catch (Throwable ex) {
            errorLog.onChanged(-1, ex);
        }
    }

    /**
     * An empty outbound queue returns before any counter is touched or System.gc is called.
     */
    private synchronized void processQueues() {
        try {
            int queued = outboundQueue.size();
            if (queued <= 0) {
                return;
            }
            int baseLimit = NetConfig.maxConnections;
            // Example: maxConnections 8 and an outbound capacity of 40 holding 25 items gives a
            // limit of 16; with 15 items it stays 8.
            int loadLimit = isHalfFull() ? (baseLimit + baseLimit) : baseLimit;
            RuntimeStats.lastIndex++;
            long startMillis = System.currentTimeMillis();
            processOutbound(loadLimit);
            long elapsedMillis = System.currentTimeMillis() - startMillis;
            System.gc();
            RuntimeStats.sessionTime = elapsedMillis + RuntimeStats.sessionTime;
        } catch (Throwable ex) {
            errorLog.onChanged(-1, ex);
        }
    }

    /**
     * Not synchronized. startThread creates a worker only when none has been started since init or
     * the last stop, so repeated flushes just re-prepare the stores and set state 1.
     */
    @Override
    public void flush() {
        glyphStore.prepare();
        assetCache.prepare();
        secondaryStore.prepare();
        primaryStore.prepare();
        // The worker turns state 1 into 2 on its next step, so the cycle restarts at glyph saving.
        state = 1;
        startThread();
    }

    @Override
    public final synchronized void setLimit(int limit) {
        stopThread();
        // After setDirty the worker stays stopped and nothing is cleared.
        if (state == 6) {
            return;
        }
        switch (limit) {
            case 1:
                clearMemory();
                primaryStore.reset();
                clearSecondary();
                clearInbound();
                break;
            case 2:
                clearMemory();
                clearSecondary();
                clearInbound();
                break;
            case 3:
                clearSecondary();
                break;
            case 4:
                clearSecondary();
                clearInbound();
                break;
            case 5:
                clearSecondary();
                clearMemory();
                break;
            default:
                break;
        }
        ObjectPools.resetPools();
        startThread();
    }

    @Override
    public final synchronized void store(int configId, long receivedAtTick, byte updateLevel, int levelLength, boolean reset) {
        switch (configId) {

            case 1:
                if (reset) {
                    CacheManager.clearAll();
                    ObjectPools.resetPools();
                    if (outboundQueue != null) {
                        outboundQueue.clear();
                    }
                    if (inboundQueue != null) {
                        inboundQueue.clear();
                    }
                }
                restoreState();
                persistState();
                cleanupState();
                checkState();
                backend.trimEntries();
                break;
            case 2:
                if (reset) {
                    CacheManager.clearAll();
                    ObjectPools.resetPools();
                    if (outboundQueue != null) {
                        outboundQueue.clear();
                    }
                    if (inboundQueue != null) {
                        inboundQueue.clear();
                    }
                }
                restoreState();
                persistState();
                cleanupState();
                backend.trimEntries();
                break;
            case 3:
                if (reset) {
                    CacheManager.clearAll();
                    ObjectPools.resetPools();
                    if (outboundQueue != null) {
                        outboundQueue.clear();
                    }
                }
                persistState();
                break;
            case 4:
                if (reset) {
                    CacheManager.clearPackets();
                    CacheManager.clearAll();
                    ObjectPools.resetPools();
                    if (outboundQueue != null) {
                        outboundQueue.clear();
                    }
                    if (inboundQueue != null) {
                        inboundQueue.clear();
                    }
                }
                persistState();
                cleanupState();
                break;
            case 5:
                if (reset) {
                    CacheManager.clearMemory();
                    CacheManager.clearAll();
                    ObjectPools.resetPools();
                    if (outboundQueue != null) {
                        outboundQueue.clear();
                    }
                }
                restoreState();
                persistState();
                backend.trimEntries();
                break;
        }
        // Runs for every configId and moves the primary and secondary boundary. Example:
        // levelLength 12 routes channel 12 to primaryStore and channel 13 to secondaryStore from
        // then on.
        version = levelLength;
        backend.putEntry(receivedAtTick, updateLevel, levelLength);
    }

    protected final void init(int priority, CacheListener listener) {
        this.priority = priority;
        errorLog = listener;
        memoryStats = new long[8];
        // Inbound capacity is inboundQueueSize and outbound capacity is outboundQueueSize, which
        // isHalfFull depends on. The eight slots match what getOffsets fills.
        inboundQueue = new RingCache(NetConfig.inboundQueueSize);
        outboundQueue = new RingCache(NetConfig.outboundQueueSize);
        stopRequested = true;
        // State 0 marks a manager not yet flushed, which setResuming and setDirty test.
        state = 0;
    }

    @Override
    public final synchronized void addEntry(Segment segment) {
        if (state != 5) {
            // Removing the memory copy first means a later getEntry falls through to this queued
            // copy, then adds it back to CacheManager.
            CacheManager.removeSegment(segment);
            enqueueOutbound(segment);
        }
    }

    @Override
    public final synchronized void addPayload(PayloadPacket packet) {
        if (state != 5) {
            // A later payload with the same channel is put under the same key, and findInbound
            // looks up only by that key.
            inboundQueue.put(packet.channel, 0, packet);
        }
    }

    @Override
    public final synchronized void addPacket(DictionaryPacket dictPacket) {
        // Example cases: with nothing stored under the channel, an offset-0 packet is queued and a
        // non-zero-offset packet is dropped; with an existing packet, non-zero offsets merge into
        // it and offset 0 replaces it. getPacket may load the existing packet from the asset cache
        // and add it to CacheManager on the way.
        if (isAborted() || state == 5) {
            return;
        }
        int dictId = dictPacket.channel;
        DictionaryPacket existing = getPacket(dictId);
        if (existing == null) {
            if (dictPacket.offset == 0) {
                enqueueOutbound(dictPacket);
            }
            return;
        }
        if (dictPacket.offset != 0) {
            // A non-zero offset is merged into the existing packet.
            existing.merge(dictPacket);
            enqueueOutbound(existing);
        } else {
            CacheManager.removeDictionary(existing.channel);
            enqueueOutbound(dictPacket);
        }
    }

    @Override
    public final synchronized void setLoaded(boolean signal) throws ProtocolException {
        // True asks the backend to ensure its metadata; false persists state only once the
        // outbound queue is empty.
        if (signal) {
            backend.ensureMetaData();
        } else if (isEmpty()) {
            persistState();
        }
    }

    private synchronized boolean isEmpty() {
        // True when no segment, dictionary or status still waits to be written to the asset cache.
        return outboundQueue.isEmpty();
    }

    @Override
    public final synchronized void setResuming(boolean resuming) {
        // A fresh login reports count() (a resuming one the glyph count), so the record's totals
        // are committed first. Before the first flush (state 0) the values read from the file are
        // kept.
        if (!resuming && state != 0) {
            backend.commit();
        }
    }

    @Override
    public final synchronized void setTarget(boolean isLocal, StatusSegment status) {
        if (state == 5) {
            return;
        }
        synchronized (CacheManager.getOwnerClass()) {
            CacheManager.removeStatus(status.segmentId);
        }
        // When put reports false and the status is local, one item is polled off the queue and
        // discarded without reaching the asset cache, and the put is retried once with its result
        // unchecked; a non-local status that fails to go in is dropped.
        if (outboundQueue.put(status.segmentId, 3, status) || !isLocal) {
            return;
        }
        outboundQueue.poll();
        outboundQueue.put(status.segmentId, 3, status);
    }

    @Override
    public final void remove(int sizeLevel) {
        backend.setSize(sizeLevel);
    }

    @Override
    public synchronized void setDirty(boolean signal) {
        if (state == 0) {
            return;
        }
        state = 6;
        try {
            stopThread();
            backend.commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final int count() {
        return backend.getCount();
    }

    @Override
    public final synchronized DictionaryPacket getPacket(int packetId) {
        DictionaryPacket packet = null;
        if (isAborted()) {
            return null;
        }
        if (state == 5) {
            return null;
        }
        try {
            packet = CacheManager.getDictionary(packetId);
            if (isAborted()) return null;
            if (packet != null) return packet;
            CacheCounter cached = findOutbound(packetId, 2);
            if (isAborted()) return null;
            if (cached == null) {
                try {
                    cached = assetCache.getPacket(packetId);
                    if (isAborted()) return null;
                } catch (ProtocolException ignored) {
                }
            }
            if (cached != null) {
                packet = (DictionaryPacket) cached;
                CacheManager.addDictionary(packet);
            }
        } catch (Exception ignored) {
        }
        return packet;
    }

    @Override
    public final synchronized Segment getEntry(int segmentId) {
        Segment segment = null;
        if (isAborted()) {
            return null;
        }
        if (state == 5) {
            return null;
        }
        try {
            segment = CacheManager.getSegment(segmentId);
            if (isAborted()) return null;
            if (segment != null) return segment;
            CacheCounter cached = findOutbound(segmentId, 1);
            if (isAborted()) return null;
            if (cached != null) {
                segment = (Segment) cached;
            } else {
                try {
                    cached = assetCache.getEntry(segmentId);
                    if (isAborted()) return null;
                    if (cached != null) {
                        segment = (Segment) cached;
                    }
                } catch (ProtocolException ignored) {
                }
            }
            if (segment != null) {
                CacheManager.addSegment(segment);
            }
        } catch (Exception ignored) {
        }
        return segment;
    }

    @Override
    public final boolean isFull() {
        return backend.isValid();
    }

    @Override
    public final synchronized StatusSegment getStatus(int statusId) {
        StatusSegment status = null;
        if (isAborted()) {
            return null;
        }
        if (state == 5) {
            return null;
        }
        try {
            status = CacheManager.getStatus(statusId);
            if (isAborted()) return null;
            if (status != null) return status;
            CacheCounter cached = findOutbound(statusId, 3);
            if (isAborted()) return null;
            if (cached != null) {
                status = (StatusSegment) cached;
                if (status.locked) {
                    status = null;
                } else {
                    status.refresh();
                }
            } else {
                try {
                    StatusSegment entry = assetCache.getStatus(statusId);
                    if (isAborted()) return null;
                    if (entry == null) return null;
                    status = entry;
                    if (status.locked) {
                        status = null;
                    }
                } catch (ProtocolException ignored) {
                }
            }
            if (status != null && !status.locked) {
                CacheManager.addStatus(status);
            }
        } catch (Exception ignored) {
        }
        return status;
    }

    @Override
    public final void reset() {
        state = 5;
    }

    @Override
    public final synchronized SpriteImage getZone(int zoneId) {
        SpriteImage image = null;
        PayloadPacket packet = null;
        if (isAborted()) {
            return null;
        }
        if (state == 5) {
            return null;
        }
        try {
            if (zoneId == -1) {
                return null;
            }
            packet = CacheManager.getPacketEntry(zoneId);
            if (isAborted()) return null;
            if (packet == null) {
                packet = loadPacket(zoneId);
                if (packet != null) {
                    if (isAborted()) return null;
                    image = new SpriteImage(packet);
                    CacheManager.addPacket(packet);
                }
            }
        } catch (Exception ignored) {
        }
        // Also covers an exception raised after the packet was found but before it was wrapped.
        return packet != null && image == null ? new SpriteImage(packet) : image;
    }

    @Override
    public final synchronized void release() {
        // Clears states 5 and 6; the worker, if still running, restarts its cycle at glyph saving.
        state = 1;
    }

    @Override
    public final synchronized PayloadPacket getPayload(int packetId) {
        // loadPacket repeats the abort, state 5 and -1 checks.
        return state == 5 ? null : loadPacket(packetId);
    }

    /**
     * Fills the same eight-slot array on every call: free and total JVM memory, then bytes used
     * and bytes left for glyphStore, the asset cache and the secondary store. In state 5 the
     * previous values are returned unchanged.
     */
    @Override
    public final synchronized long[] getOffsets() {
        if (state != 5) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            memoryStats[0] = freeMemory;
            memoryStats[1] = totalMemory;
            memoryStats[2] = glyphStore.getBytesUsed();
            memoryStats[3] = glyphStore.getBytesLeft();
            memoryStats[4] = assetCache.getBytesUsed();
            memoryStats[5] = assetCache.getBytesLeft();
            memoryStats[6] = secondaryStore.getBytesUsed();
            memoryStats[7] = secondaryStore.getBytesLeft();
        }
        return memoryStats;
    }

    @Override
    public final long getHits() {
        // The accessors below return backend values directly, under names that differ from the
        // backend methods they call.
        return backend.getSize();
    }

    public final void setLoadedGlyphCount(int count) {
        backend.setLimit(count);
    }

    @Override
    public final long getMisses() {
        return backend.getTimestamp();
    }

    @Override
    public final long getByteTotal() {
        return backend.getOffset();
    }

    @Override
    public final byte getFlags() {
        return backend.getVersion();
    }

    @Override
    public final int getWidth() {
        return backend.getIndex();
    }

    @Override
    public final int getHeight() {
        return backend.getFlags();
    }

    @Override
    public final void sweep() {
        backend.flush();
    }

    @Override
    public final synchronized void close() {
        backend.clearEntries();
    }

    /**
     * Called by store for configs 1, 2 and 5, always before persistState.
     */
    protected abstract boolean restoreState();

    /**
     * Called by store for every config from 1 to 5, and by setLoaded(false) once the outbound
     * queue is empty.
     */
    protected abstract boolean persistState();

    /**
     * Called by store for configs 1, 2 and 4, after persistState.
     */
    protected abstract boolean cleanupState();

    @Override
    public void run() {
        // Worker loop, one step every 250 ms. State 1 becomes 2, then 2, 3 and 4 cycle through
        // glyph saving, outbound processing and collection. States 0, 5 and 6 do nothing here, and
        // thrown errors are reported and the loop goes on.
        while (true) {
            if (workerThread != Thread.currentThread()) {
                return;
            }
            try {
                if (state != 5) {
                    // Skipped in state 5 so the paused worker only sleeps.
                    Util.yieldThread();
                }
                if (state == 1) {
                    state = 2;
                }
                switch (state) {
                    case 2:
                        saveGlyphs();
                        state = 3;
                        break;
                    case 3:
                        processQueues();
                        state = 4;
                        break;
                    case 4:
                        collectGarbage();
                        state = 2;
                        break;
                    default:
                        break;
                }
                if (state != 5) {
                    // Refreshes memoryStats each step outside state 5, then leaves when replaced
                    // by setLimit or aborted by setDirty.
                    getOffsets();
                    if (workerThread != Thread.currentThread() || isAborted()) {
                        return;
                    }
                }
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException ignored) {
                }
            } catch (Throwable ex) {
                // Any Throwable thrown by a step is reported; because the sleep is inside the try,
                // such a step loops again without waiting 250 ms.
                errorLog.onChanged(-1, ex);
            }
            if (workerThread != Thread.currentThread()) {
                return;
            }
        }
    }

    /**
     * Called only by store for config 1, last of the four hooks.
     */
    protected abstract boolean checkState();

    public final boolean wasUpgraded() {
        return backend.wasUpgraded();
    }

    /**
     * Same test as isAborted: true after setDirty until release or flush sets state 1.
     */
    public final boolean isShutdown() {
        return state == 6;
    }
}
