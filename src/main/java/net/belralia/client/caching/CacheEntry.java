package net.belralia.client.caching;

/**
 * State every cache entry exposes: closed, valid, locked, expiry and timestamp.
 */
public interface CacheEntry {

    public boolean isClosed();

	public boolean isValid();
	public boolean isLocked();
	public long getExpiry();
	public long getTimestamp();

}
