package net.belralia.client.caching;

/**
 * A cache entry that can also report its size.
 */
public interface SizedCache extends CacheEntry {
	public int getSize();
}
