package net.belralia.client.caching;

/**
 * Reports the type tag and the id an item is queued and cached under.
 */
public interface CacheCounter {
	public int getCacheType();

	public int getCacheId();
}
