package net.belralia.platform.android.storage;

import net.belralia.client.caching.CacheEntry;

public abstract class StorageCache implements CacheEntry {
    protected StorageSys storage;
    private int limit;

    public StorageCache(StorageSys storageSys, int i) {
        this.storage = storageSys;
        this.limit = i;
    }

    /**
     * Locked once getTimestamp reaches the constructor limit. Any exception reads as unlocked.
     */
    @Override
    public final boolean isLocked() {
        boolean locked = false;
        try {
            return getTimestamp() >= ((long) this.limit);
        } catch (Exception e) {
            return locked;
        }
    }
}
