/*
 * Collects the client's tunable sizes, counts and timings as public, non-final static ints that
 * any code can read or change. The defaults keep the relations stated beside them. The 32768-byte
 * receive ring leaves 16384 bytes beyond the 16384-byte staging buffer, and a batch of 32 request
 * ids fits the 8-bit count.
 */
package net.belralia.client;

/**
 * Sizes, limits and intervals shared by the comms, cache and display layers. ClientConfig.configure
 * adjusts some of them to the device's memory and screen.
 */
public final class NetConfig {

    /** Incoming byte ring, bytes. Must exceed stagingBufferSize by at least one socket read. */
    public static int receiveBufferSize = 32768;
    /** Staging buffer for one incoming packet, bytes: the largest packet the client can take. */
    public static int stagingBufferSize = 16384;
    public static int maxSegmentSize = 32752;
    public static int baseRetryDelay = 4096;
    public static int baseRetryCount = 2;

    public static int smallBufferSize = 4096;
    public static int smallBufferCount = 2;
    public static int mediumBufferSize = 8192;
    public static int mediumBufferCount = 4;

    /** Pairs kept in the timing ring. */
    public static int timingRingPairs = 4;

    /** Ids per request batch (8-bit count on the wire, so at most 255). */
    public static int requestBatchSize = 32;
    public static int largePoolSize = 32;
    public static int smallPoolSize = 16;
    public static int minFrames = 32;
    /** Time before an unanswered request is repeated, ms. */
    public static int requestTimeoutMillis = 10000;

    /** Store caps, bytes. */
    public static int maxLogBytes = 2097152;
    /**
     * Together with the log cap, logs and uploads are capped at 2 MiB, and downloads and files at
     * 1 MiB.
     */
    public static int maxDownloadBytes = 1048576;
    public static int maxFileBytes = 1048576;
    public static int maxUploadBytes = 2097152;

    /** Heartbeat, ms: first cache state report and its interval, first report and its interval. */
    public static int firstPulseDelay = 60000;
    /**
     * Cache state reports come at 60 s, 120 s, 180 s and so on.
     */
    public static int pulseInterval = 60000;
    /**
     * The other reports come at 30 s, 90 s, 150 s and so on.
     */
    public static int firstReportDelay = 30000;
    public static int reportInterval = 60000;

    /** Storage batches: items and bytes into the secondary store, then into the primary store. */
    public static int secondaryBatchItems = 8;
    /**
     * 32768 bytes is 32 KiB, the same byte cap as for the primary store.
     */
    public static int secondaryBatchBytes = 32768;
    public static int primaryBatchItems = 8;
    public static int primaryBatchBytes = 32768;

    /** Outbound and inbound storage queue capacities. */
    public static int outboundQueueSize = 40;
    public static int inboundQueueSize = 64;
    public static int maxConnections = 8;

    /** Pool sizes: Glyph, UberIntArray, ByteBuf, PUPGlyphPacket, PUPGlyphSeqPacket, ByteArray. */
    public static int glyphPoolSize = 16;
    public static int intArrayPoolSize = 8;
    public static int byteBufPoolSize = 8;
    public static int glyphPacketPoolSize = 8;
    public static int glyphSeqPacketPoolSize = 8;
    public static int byteArrayPoolSize = 8;

    /** Decoded glyph ring; glyph sub-caches of 100 ids each. */
    public static int glyphCacheSize = 64;
    /**
     * Five sub-caches of 100 ids cover 500 glyph ids.
     */
    public static int glyphSubCaches = 5;

    /** Initial ByteArray length, bytes. */
    public static int byteArrayLength = 256;

    /** Cache capacities: statuses, payloads, segments, dictionaries. */
    public static int statusCacheSize = 16;
    public static int payloadCacheSize = 64;
    public static int segmentCacheSize = 64;
    public static int dictionaryCacheSize = 16;

    public static int qualityPercent = 80;
    public static int workerQueueSize = 5;
}
