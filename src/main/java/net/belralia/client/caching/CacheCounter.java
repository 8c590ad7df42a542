package net.belralia.client.caching;

/**
 * Reports how many items are held and the limit on that count.
 */
public interface CacheCounter {
	public int getCount();

	public int getLimit();
}
