package net.belralia.platform.android.storage;

import android.database.Cursor;

import net.belralia.client.NetConfig;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.caching.SizedCache;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Persists raw glyph packets in the Glyphs table. getBytesUsed is always 0, so isOverLimit is true
 * only when the limit is 0 or less.
 */
public final class GlyphStore extends StorageCache implements SizedCache {
    private StorageDb db;

    public GlyphStore(StorageSys storageSys, int limit, String name, StorageDb db) {
        super(storageSys, limit);
        this.db = db;
    }

    /**
     * Replays stored glyphs into CacheManager marked saved, so saveDirty won't write them
     * back. Any failure stops the loop quietly, and setLoadedGlyphCount runs only after every row is read.
     */
    private int loadGlyphs() {
        Cursor cursor = null;
        ByteBuf buf = null;
        int loaded = 0;
        try {
            buf = ObjectPools.obtainByteBuf();
            cursor = this.db.queryGlyphs();
            while (cursor.moveToNext()) {
                int channel = cursor.getInt(0);
                byte[] blob = cursor.getBlob(1);
                buf.setData(blob);
                PUPRawPacket packet = PUPRawPacket.make(buf, blob.length);
                packet.saved = true;
                CacheManager.checkPacket(channel, packet);
                loaded++;
            }
            this.storage.setLoadedGlyphCount(loaded);
        } catch (ProtocolException e) {
        } catch (Exception e2) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            ObjectPools.releaseByteBuf(buf);
        }
        return loaded;
    }

    @Override
    public final int saveUnsaved() {
        int saved = 0;
        try {
            // Writes to the database only when the cache has unsaved glyphs. Any failure returns 0.
            if (CacheManager.hasUnsavedGlyphs()) {
                saved = saveDirty();
            }
        } catch (Exception e) {
        }
        return saved;
    }

    /**
     * Saves the unmarked packets from getGlyphBase()+1 through getLastGlyphIndex() inclusive, then
     * moves the glyph base to the last processed offset, or to -1 when none was processed.
     */
    private int saveDirty() {
        int saved = 0;
        int processed = -1;
        try {
            int offset = CacheManager.getGlyphBase() + 1;
            int tail = CacheManager.getLastGlyphIndex();
            if (this.storage.isShutdown()) {
                return 0;
            }
            while (offset <= tail) {
                PUPRawPacket packet = CacheManager.getRawPacket(offset);
                if (!(packet == null || packet.saved)) {
                    byte[] payload = packet.getPayload();
                    ByteBuf buffer = ObjectPools.obtainByteBuf();
                    buffer.setData(payload);
                    // The Rid is taken from the payload's own header bits, so reloading maps each
                    // row back to the same channel.
                    int channel = buffer.peekBits(16, 4);
                    ObjectPools.releaseByteBuf(buffer);
                    this.db.saveGlyph(channel, payload, payload.length);
                    // On shutdown, the packet just written stays unmarked and uncounted, and
                    // processed still points at the previous offset.
                    if (this.storage.isShutdown()) {
                        break;
                    }
                    packet.saved = true;
                    saved++;
                }
                processed = offset;
                offset++;
            }
            CacheManager.setGlyphBase(processed);
            // Both outcomes return saved, because the -106 exception is caught below.
            if (!isOverLimit()) {
                return saved;
            }
            throw new ProtocolException(-106);
        } catch (Exception cacheException) {
            return saved;
        }
    }

    @Override
    public final long getBytesLeft() {
        return NetConfig.maxDownloadBytes;
    }

    @Override
    public final boolean reset() {
        try {
            this.db.resetGlyphs();
            return true;
        } catch (Exception e) {
            ProtocolException protocolException = new ProtocolException(-102, e.getMessage());
            throw sneakyThrow(protocolException);
        }
    }

    public final boolean clear() {
        try {
            this.db.resetGlyphs();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final long getBytesUsed() {
        return 0;
    }

    /**
     * Always returns true, even when clearing or loading fails.
     */
    @Override
    public final boolean prepare() {
        try {
            if (this.storage.wasUpgraded()) {
                clear();
            }
            loadGlyphs();
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
