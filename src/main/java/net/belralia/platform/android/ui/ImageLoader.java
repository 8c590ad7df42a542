package net.belralia.platform.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/// <summary>
/// Async image loader backed by a bitmap cache
/// </summary>
public class ImageLoader
{

	/// <summary>
	/// Cache of rendered bitmaps keyed by index
	/// </summary>
	BitmapCache cache;
	/// <summary>
	/// Off UI thread renderer
	/// </summary>
	PupRenderer renderer;
	/// <summary>
	/// Weak references to running render tasks, kept for cancellation upon clear()
	/// </summary>
	Map tasks;

	// Views waiting for a free task slot, keyed by index
	Map pendingViews;

	// Indices waiting for a free task slot
	List pendingKeys;

	// 1 = working, 2 = paused
	private volatile int state;

	private Resources resources;


	/// <summary>
	/// Sole ctor
	/// </summary>
	/// <param name="res">Resources for the placeholder drawable</param>
	/// <param name="cache">Bitmap cache</param>
	/// <param name="renderer">Bitmap renderer</param>
	public ImageLoader(Resources res, BitmapCache cache, PupRenderer renderer)
	{
		this.resources = res;
		this.cache = cache;
		this.renderer = renderer;
		// Starts in the working state, so loads run until pause() is called.
		this.state = 1;
		tasks = new HashMap();
		pendingViews = new HashMap();
		pendingKeys = new ArrayList();
	}

	/// <summary>
	/// Retrieves the associated PageLoadTask for an ImageView
	/// </summary>
	/// <param name="imageView">Target</param>
	/// <returns>Associated task, if any</returns>
	static PageLoadTask taskOf(SegmentView imageView)
	{
		// A view is tied to its task only through its drawable. A null view, or any other
		// drawable, yields no task.
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof WeakBitmapDrawable)
			{
				WeakBitmapDrawable weakDrawable = (WeakBitmapDrawable)drawable;
				return weakDrawable.getOwner();
			}
		}
		return null;
	}

	////////////////////////////////////////////////////
	// Cancels any existing task for the specified ImageView and returns true.
	// A task still working on the same key is cancelled too, as its render may
	// predate a refresh of that key; a new task renders it again.
	////////////////////////////////////////////////////
	private boolean cancelStaleTask(Integer key, SegmentView imageView)
	{
		// Tracking for this index is dropped before the view is checked. A task started later for
		// the same index is tracked again in load().
		synchronized (this)
		{
			if (tasks.containsKey(key))
			{
				tasks.remove(key);
			}
		}
		PageLoadTask existingTask = taskOf(imageView);
		if (existingTask != null)
		{
			existingTask.cancel(true);
		}
		return true;
	}

	////////////////////////////////////////////
	// Cancels all active requests and clear all request queues
	//
	private synchronized void cancelAll()
	{

		// Drop requests waiting for a free task slot
		pendingKeys.clear();
		pendingViews.clear();

		// Entries whose task has already been collected are skipped. Only live tasks are
		// cancelled.
		for (Integer key : (Set<Integer>) tasks.keySet())
		{
			WeakReference w = (WeakReference)(tasks.get(key));
			PageLoadTask task = (PageLoadTask)w.get();
			if (task != null)
				task.cancel(true);
		}
		tasks.clear();

		// Hint the runtime to reclaim the cancelled tasks
		System.gc();
	}

	///////////////////////////////////////////
	// Drops the cached image of an index and cancels a running render of it,
	// whose result may be stale; the next load() renders it again
	//
	public final synchronized void refresh(Integer key)
	{
		cache.removeBitmap(key);
		WeakReference w = (WeakReference)tasks.get(key);
		if (w != null && w.get() != null)
			((PageLoadTask)w.get()).cancel(true);
	}

	///////////////////////////////////////////
	// Cancels all running and waiting requests
	//
	public final synchronized void clear()
	{
		cancelAll();
	}

	///////////////////////////////////////////
	// Loads an image into a SegmentView asynchronously.
	// If the image is already stored in the cache, load it from there to save time.
	// 
	// <param name="key">Index of image to load</param>
	// <param name="imageView">View to place the image into</param>
	//
	public final void load(Integer key, SegmentView imageView)
	{
		// While paused (2), load() does nothing and the view keeps whatever it already shows.
		if (state == 1)
		{

			// Local cache lookup
			Bitmap bitmap = (Bitmap)cache.get(key);
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				return;
			}

			////////////////////////////////////////////////////
			// Cancel any existing task for this imageview
			// If there is already a task for this imageView,
			// we can simply return
			////////////////////////////////////////////////////
			if (cancelStaleTask(key, imageView))
			{

				// Start a new task
				PageLoadTask task = new PageLoadTask(this, imageView);
				// The placeholder must be set before execute(). taskOf() finds the task through
				// it, and PageLoadTask shows its bitmap only while the view still points at that
				// task.
				Drawable drawable = new WeakBitmapDrawable(resources, task);
				imageView.setImageDrawable(drawable);

				try
				{
					// AsyncTask.execute throws RejectedExecutionException when the executor cannot
					// take more work.
					task.execute(new Integer[] { key });
					synchronized (this)
					{
						// Track the running task so it can be cancelled
						tasks.put(key, new WeakReference(task));
					}
				}
				catch (RejectedExecutionException rex)
				{
					// Too many tasks running - queue this request until a running task completes
					synchronized (this)
					{
						// Ignore duplicates
						if (!pendingViews.containsKey(key))
						{
							// pendingKeys keeps arrival order. PageLoadTask takes from its end, so
							// the newest request is served first. Each index is held once, with
							// its latest view reference.
							pendingKeys.add(key);
							pendingViews.put(key, new WeakReference(imageView));
						}
					}
				}
			}
		}
	}

	////////////////////////////////
	// Sets the inner state to PAUSE
	//
	public final synchronized void pause()
	{
		// Running tasks keep going. Only flushIfPaused() cancels them.
		state = 2;
	}

	////////////////////////////
	// Clear all queues upon pause
	//
	public final synchronized void flushIfPaused()
	{
		if (state == 2)
			cancelAll();
	}

	public final synchronized void onIdle()
	{
	}

	//////////////////////////
	// Set inner state to WORK
	//
	public final synchronized void resume()
	{
		// Only a paused loader is switched back. Calling resume() while working changes nothing.
		if (state == 2)
			state = 1;
	}
}
