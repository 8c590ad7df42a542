package net.belralia.client.caching;

/**
 * A store that can also save what it has not saved yet, and report how many it saved.
 */
public interface SizedCache extends CacheEntry {
	public int saveUnsaved();
}
