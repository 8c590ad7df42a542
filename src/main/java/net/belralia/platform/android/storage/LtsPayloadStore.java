/*
 * Keeps encoded payload packets in the LTSPayloads table, one row per channel, through the shared
 * StorageDb. prepare or reset allocates a 25600-byte buffer with a PacketBuffer over it.
 * putPayload encodes into that buffer and saves its first length bytes, while getPayload copies a
 * stored row back into the same buffer and decodes it. Each successful save adds to the used
 * counter, which putPayload checks against NetConfig.maxLogBytes and isOverLimit compares with the
 * limit given to the constructor.
 */
package net.belralia.platform.android.storage;

import net.belralia.client.NetConfig;
import net.belralia.client.PacketBuffer;
import net.belralia.client.PacketCodec;
import net.belralia.client.caching.GlyphIndex;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public final class LtsPayloadStore extends StorageCache implements GlyphIndex {
    /**
     * Encoding and decoding share this buffer, so a put and a load must not overlap. A stored row
     * longer than 25600 bytes makes the copy throw, which loadPayload reports as -140.
     */
    private byte[] buffer;
    private PacketBuffer stream;
    private StorageDb db;
    /**
     * An estimate of the bytes written through this instance only; rows already in the table when
     * it was built are not counted.
     */
    private long used;

    public LtsPayloadStore(StorageSys storageSys, int limit, String name, StorageDb db) {
        super(storageSys, limit);
        this.db = db;
        this.used = 0;
    }

    /**
     * prepare or reset must run before encoding or decoding. The stream is rewound on every
     * call so it restarts at offset 0.
     */
    private void ensureBuffers() {
        if (this.buffer == null) {
            this.buffer = new byte[25600];
        }

        if (this.stream == null) {
            this.stream = new PacketBuffer(this.buffer);
        } else {
            this.stream.rewind();
        }
    }

    private PayloadPacket loadPayload(int channel) throws ProtocolException {
        PayloadPacket result = null;
        try {
            byte[] blob = this.db.loadLtsPayload(channel);
            // A channel with no row yields null rather than an exception.
            if (blob != null) {
                System.arraycopy(blob, 0, this.buffer, 0, blob.length);
                result = new PayloadPacket(channel);
                PacketCodec.decodePacket(this.stream, result);
            }
            return result;
        } catch (Exception cacheException) {
            throw new ProtocolException(-140, cacheException.getMessage());
        }
    }

    @Override
    public final int putPayload(PayloadPacket payload) {
        try {
            int length = PacketCodec.encodePacket(this.stream, payload);
            // A zero encoded length, or an insert that returns -1, makes the method return 0 and
            // leaves used unchanged. An update that does not change exactly one row throws
            // SQLException, which surfaces as -150.
            if (!(length == 0 || this.db.saveLtsPayload(payload.channel, this.buffer, length) == -1)) {
                // Adds the raw payload length plus 40, not the encoded length, so a 100-byte
                // payload adds 140.
                this.used += payload.payload.length + 40;
                if (this.used >= NetConfig.maxLogBytes) {
                    // Thrown after the row is saved and counted, so the record stays stored even
                    // though the caller receives -144.
                    throw new ProtocolException(-144);
                }
            } else {
                length = 0;
            }
            return length;
        } catch (ProtocolException streamException) {
            throw sneakyThrow(streamException);
        } catch (Exception encodeException) {
            ProtocolException streamException2 = new ProtocolException(-150, encodeException.getMessage());
            throw sneakyThrow(streamException2);
        }
    }

    @Override
    public final long getBytesLeft() {
        return NetConfig.maxLogBytes - this.used;
    }

    /**
     * Leaves used unchanged; only reset resets it.
     */
    public final boolean clear() {
        try {
            this.db.resetLtsPayloads();
            return true;
        } catch (Exception e) {
            return false;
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
    public final boolean reset() {
        try {
            ensureBuffers();
            this.db.resetLtsPayloads();
            this.used = 0;
            return true;
        } catch (Exception e) {
            ProtocolException streamException = new ProtocolException(-140, e.getMessage());
            throw sneakyThrow(streamException);
        }
    }

    @Override
    public final PayloadPacket getPayload(int oid) throws ProtocolException {
        return loadPayload(oid);
    }

    @Override
    public final long getBytesUsed() {
        return this.used;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
