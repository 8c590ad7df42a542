/*
 * A BitmapDrawable with no bitmap that holds its PageLoadTask only weakly. getOwner returns null
 * once that task is collected.
 */
package net.belralia.platform.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

final class WeakBitmapDrawable extends BitmapDrawable
{
  private final WeakReference owner;

  public WeakBitmapDrawable(Resources res, PageLoadTask task)
  {
    super(res, (Bitmap)null);

    owner = new WeakReference(task);
  }

  public final PageLoadTask getOwner()
  {
    return (PageLoadTask)owner.get();
  }
}
