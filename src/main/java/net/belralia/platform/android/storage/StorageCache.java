package net.belralia.platform.android.storage;

import net.belralia.client.caching.CacheEntry;

public abstract class StorageCache implements CacheEntry {
    protected StorageSys storage;
    private int limit;

    public StorageCache(StorageSys storageSys, int limit) {
        this.storage = storageSys;
        this.limit = limit;
    }

    /**
     * Over the limit once getBytesUsed reaches the constructor limit. Any exception reads as unlocked.
     */
    @Override
    public final boolean isOverLimit() {
        try {
            return getBytesUsed() >= this.limit;
        } catch (Exception e) {
            return false;
        }
    }
}
