package net.belralia.client.caching;

/**
 * What every backing store offers: reset, prepare, the limit check, and bytes left and used.
 */
public interface CacheEntry {

    public boolean reset();

	public boolean prepare();
	public boolean isOverLimit();
	public long getBytesLeft();
	public long getBytesUsed();

}
