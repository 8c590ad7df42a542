/*
 * Android storage manager that opens the shared StorageDb, then builds a FileCache and four stores
 * over it, each with a size limit from NetConfig. The database is closed when the manager is
 * marked clean and reopened by flush. Whether the Session table exists decides isEnabled. Each of
 * the four state hooks clears one store and reports whether the clear succeeded.
 */
package net.belralia.platform.android.storage;

import net.belralia.client.Platform;
import net.belralia.client.NetConfig;
import net.belralia.client.caching.CacheControl;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.FileCache;
import net.belralia.client.caching.StorageManager;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.shared.ProtocolException;

public class StorageSys extends StorageManager implements CacheControl {
    private StorageDb db;

    public StorageSys() {
    }

    public StorageSys(String dictDir, int priority, long packetLimit, Platform clientSession) {
        try {
            // The cast requires an AndroidPlatform. Any other Platform throws ClassCastException,
            // which the catch below does not intercept.
            AndroidPlatform platform = (AndroidPlatform) clientSession;

            this.db = new StorageDb(platform.getContext());
            this.db.open();
            init(priority, this.errorLog);
            boolean resetCache = platform.getConfig().resetCache;
            this.backend = new FileCache(dictDir, 0, resetCache, platform.getContext());
            this.glyphStore = new GlyphStore(this, NetConfig.maxDownloadBytes, "BiNuGS", this.db);
            this.assetCache = new MemoryCache(this, NetConfig.maxFileBytes, "BiNuSS");
            this.secondaryStore = new PayloadStore(this, NetConfig.maxLogBytes, "BiNuPS", this.db);
            this.primaryStore = new LtsPayloadStore(this, NetConfig.maxUploadBytes, "BiNuPSLTS", this.db);
        } catch (ProtocolException protocolException) {
            // Without its metadata file or stores the manager is unusable, so the failure reaches
            // the caller.
            throw protocolException;
        }
    }

    @Override
    public final void flush() {
        // setDirty(false) closes the database, so it is reopened, and Session recreated if
        // missing, before the inherited flush runs.
        this.db.ensureOpen();
        super.flush();
    }

    @Override
    public final void setListener(CacheListener errorLogger) {
        this.errorLog = errorLogger;
    }

    @Override
    public final boolean isEnabled() {
        return this.db.hasSession();
    }

    @Override
    public final synchronized void setDirty(boolean dirty) {
        // In state 0 the call is ignored entirely, and the database stays open.
        if (this.state != 0) {
            super.setDirty(dirty);
            if (!dirty) {
                this.db.close();
            }
        }
    }

    @Override
    protected final boolean restoreState() {
        return ((GlyphStore) this.glyphStore).clear();
    }

    @Override
    protected final boolean persistState() {
        // MemoryCache.clear empties its maps but keeps its byte total.
        return ((MemoryCache) this.assetCache).clear();
    }

    @Override
    protected final boolean cleanupState() {
        return ((PayloadStore) this.secondaryStore).clear();
    }

    @Override
    protected final boolean checkState() {
        return ((LtsPayloadStore) this.primaryStore).clear();
    }
}
