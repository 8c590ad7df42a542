/*
 * Receives cache notifications: onChanged passes an index and an untyped object, onRefresh passes
 * nothing.
 */
package net.belralia.client.caching;

public interface CacheListener {
	public void onChanged(int index, Object obj);
	public void onRefresh();
}
