package net.belralia.platform.android.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

///////////////////////////////////////////////
/// Background image rendering task
final class PageLoadTask extends AsyncTask
{

	//////////////////////////////
	// Loader that started this task
	//
	private ImageLoader owner;

	//////////////////////////////
	// View to receive and display rendered image
	//
	private final WeakReference viewRef;

	/**
	 * Stays 0 until doInBackground assigns it from the first parameter.
	 */
	Integer pageKey = 0;

	/////////////////////////////////////
	// Sole ctor
	//
	public PageLoadTask(ImageLoader loader, SegmentView view)
	{
		owner = loader;
		viewRef = new WeakReference(view);
	}

	////////////////////////////////////////
	// Render data and return Bitmap image in a background thread
	//
	@Override
	protected final Object doInBackground(Object[] params)
	{
		// Only the first parameter is used.
		pageKey = ((Integer[])params)[0];
		Bitmap bitmap = null;
		// The two reserved cache ids are rendered by dedicated layers instead of renderObject().
		if (pageKey.intValue() == BitmapCache.HEADER_ID.intValue())
		{
			bitmap = owner.renderer.renderHeader();
		}
		else if (pageKey.intValue() == BitmapCache.FOOTER_ID.intValue())
		{
			bitmap = owner.renderer.renderFooter();
		}
		else
			bitmap = owner.renderer.renderObject(pageKey.intValue());
		
		return bitmap;
	}

	////////////////////////////////
	// Caches the rendered image, renders it to ImageView and removes completed task
	//
	@Override
	protected final void onPostExecute(Object bitmap)
	{
		Bitmap b = (Bitmap)bitmap;
		// A cancelled result is neither shown nor cached. An entry already cached under this key
		// is kept. A null render is never cached.
		if (isCancelled())
			b = null;
		else if (b != null)
			owner.cache.putIfAbsent(pageKey, b);
		
		if (viewRef != null && b != null)
		{
			SegmentView view = (SegmentView)viewRef.get();
			PageLoadTask task = ImageLoader.taskOf(view);
			// Change bitmap only if this process is still associated with it
			if (this == task)
			{
				if (view != null)
					view.setImageBitmap(b);
			}
		}	
		
		//////////////////////////////////////////////
		// Whether or not the bitmap was shown, drop this task and
		// start the most recent waiting request whose view is still alive
		//
		synchronized (this)
		{
			if (owner.tasks.containsKey(pageKey))
				owner.tasks.remove(pageKey);
			// No request is waiting for a slot, so there is nothing to start.
			if (owner.pendingViews.size() == 0)
				return;
			SegmentView view = null;
			Integer key = null;
			while (owner.pendingKeys.size() > 0)
			{
				// Takes the newest waiting request first. Requests whose view was collected are
				// discarded, and the loop goes on.
				key = (Integer)owner.pendingKeys.remove(owner.pendingKeys.size() - 1);
				WeakReference pending = (WeakReference)owner.pendingViews.remove(key);
				if (pending != null)
				{
					view = (SegmentView)pending.get();
					if (view != null)
						break;
				}
			}
			if (view != null)
				owner.load(key, view);
		}
	}
}
