package net.belralia.client;

/**
 * Sizes, limits and intervals shared by the comms, cache and display layers. ClientConfig.configure
 * adjusts some of them to the device's memory and screen.
 */
public final class NetConfig {

    /** Incoming byte ring, bytes. Must exceed imageBufferSize by at least one socket read. */
    public static int maxTextureSize = 32768;
    /** Staging buffer for one incoming packet, bytes: the largest packet the client can take. */
    public static int imageBufferSize = 16384;
    public static int maxSegmentSize = 32752;
    public static int baseRetryDelay = 4096;
    public static int baseRetryCount = 2;

    public static int smallBufferSize = 4096;
    public static int smallBufferCount = 2;
    public static int mediumBufferSize = 8192;
    public static int mediumBufferCount = 4;

    /** Pairs kept in the timing ring. */
    public static int maxRetries = 4;

    /** Ids per request batch (8-bit count on the wire, so at most 255). */
    public static int percentThreshold = 32;
    public static int largePoolSize = 32;
    public static int smallPoolSize = 16;
    public static int minFrames = 32;
    /** Time before an unanswered request is repeated, ms. */
    public static int maxPacketSize = 10000;

    /** Store caps, bytes. */
    public static int maxLogBytes = 2097152;
    public static int maxDownloadBytes = 1048576;
    public static int maxFileBytes = 1048576;
    public static int maxUploadBytes = 2097152;

    /** Heartbeat, ms: first cache state report and its interval, first report and its interval. */
    public static int firstPulseDelay = 60000;
    public static int pulseInterval = 60000;
    public static int firstReportDelay = 30000;
    public static int reportInterval = 60000;

    /** Storage batches: items and bytes into the secondary store, then into the primary store. */
    public static int flushIntervalSeconds = 8;
    public static int sendBufferSize = 32768;
    public static int pollIntervalSeconds = 8;
    public static int packetBufferSize = 32768;

    /** Outbound and inbound storage queue capacities. */
    public static int sessionTimeoutSeconds = 40;
    public static int eventQueueSize = 64;
    public static int maxConnections = 8;

    /** Pool sizes: Glyph, UberIntArray, ByteBuf, PUPGlyphPacket, PUPGlyphSeqPacket, ByteArray. */
    public static int heartbeatIntervalSeconds = 16;
    public static int reconnectAttempts = 8;
    public static int handshakeRetries = 8;
    public static int minLogLevel = 8;
    public static int debugLevel = 8;
    public static int authRetries = 8;

    /** Decoded glyph ring; glyph sub-caches of 100 ids each. */
    public static int queueLimit = 64;
    public static int pingCount = 5;

    /** Initial ByteArray length, bytes. */
    public static int idleTimeoutSeconds = 256;

    /** Cache capacities: statuses, payloads, segments, dictionaries. */
    public static int syncIntervalSeconds = 16;
    public static int threadCount = 64;
    public static int batchSize = 64;
    public static int updateIntervalSeconds = 16;

    public static int qualityPercent = 80;
    public static int workerQueueSize = 5;
}
