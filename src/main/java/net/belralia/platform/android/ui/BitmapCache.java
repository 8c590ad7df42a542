/*
 * An LRU cache of bitmaps keyed by Integer, whose capacity is counted in kilobytes because sizeOf
 * reports each bitmap's size in KB.
 */
package net.belralia.platform.android.ui;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public final class BitmapCache extends LruCache
{
  public static final Integer HEADER_ID = new Integer(-1);
  public static final Integer FOOTER_ID = new Integer(-2);

  public BitmapCache(int maxKBSize)
  {
    super(maxKBSize);
  }

  public final void clear()
  {
    evictAll();
  }

  public final void removeBitmap(Integer key)
  {
    remove(key);
  }

  public final void putIfAbsent(Integer key, Bitmap value)
  {
    Bitmap match = (Bitmap)get(key);

    if(match == null)
    {
      put(key, value);
    }
  }

  @Override
  protected final int sizeOf(Object key, Object value)
  {
    Bitmap bitmap = (Bitmap)value;
    int bytes = bitmap.getHeight() * bitmap.getRowBytes();

    // Integer division truncates, so 100 rows of 300 row bytes, or 30000 bytes, count as 29 KB,
    // and a bitmap under 1024 bytes counts as 0.
    return bytes / 1024;
  }
}
