/*
 * Turns a list of DisplaySegments into SegmentViews, one per row, and has the image loader fill
 * each view by segment identifier. Views the adapter creates are kept in segmentViews as weak
 * references keyed by identifier, so refresh and clearSelections can reach live rows without
 * holding discarded ones in memory. The adapter registers itself as a controller listener on
 * construction, accepts only event code 59, and replays those events on its Handler as
 * EventRunnable.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.belralia.client.DisplayHandler;
import net.belralia.client.DisplaySegment;
import net.belralia.client.Placeholder;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;

public class SegmentAdapter extends ArrayAdapter implements EventListener {
	Map segmentViews;
	private PupRenderer renderer;
	private Placeholder settings;
	private DisplayHandler controller;
	private ImageLoader imageLoader;
	private Handler handler;

	public SegmentAdapter(Context context, List segments, DisplayHandler controller, PupRenderer renderer,
			ImageLoader imageLoader, Placeholder settings) {
		super(context, android.R.layout.simple_list_item_1, segments);
		this.renderer = renderer;
		segmentViews = new HashMap();
		this.controller = controller;
		this.imageLoader = imageLoader;
		this.settings = settings;
		handler = new Handler();
		controller.addListener(this);
	}

	/**
	 * Asks every live view to drop its selection if it no longer holds segmentId.
	 */
	static void clearSelections(SegmentAdapter adapter, Integer segmentId) {
		// An entry whose view has been garbage-collected is skipped but stays in the map.
		for (Integer id : (Set<Integer>) adapter.segmentViews.keySet()) {
			SegmentView view = (SegmentView) ((WeakReference) adapter.segmentViews.get(id)).get();
			if (view != null)
				view.clearSelectionIfRemoved(segmentId);
		}
	}

	/**
	 * Empties the adapter's list and resets every row still alive, so no row keeps the areas or
	 * selection of its old segment.
	 */
	public final synchronized void refresh() {
		clear();
		for (Iterator it = segmentViews.keySet().iterator(); it.hasNext();) {
			Integer id = (Integer) it.next();
			SegmentView item = (SegmentView) ((WeakReference) segmentViews.get(id)).get();
			if (item != null)
				item.reset();
		}
	}

	@Override
	public final void handleEvent(Event event) {
		handler.post(new EventRunnable(this, event));
	}

	@Override
	public final boolean accepts(int eventCode) {
		boolean result = false;
		switch (eventCode) {
		case 59:
			result = true;
			break;
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SegmentView row;
		DisplaySegment item = (DisplaySegment) getItem(position);
		// A recycled SegmentView must be reset because setItem adds to its lists rather than
		// replacing them. Only newly created rows are recorded, under the identifier of the first
		// segment they show.
		if (convertView != null && convertView instanceof SegmentView) {
			row = (SegmentView) convertView;
			row.reset();
		}
		else {
			row = new SegmentView(getContext());
			row.setup(controller, renderer.getOutlinePaint());
			segmentViews.put(item.getIdentifier(), new WeakReference(row));
		}
		row.setItem(item);
		imageLoader.load(item.getIdentifier(), row);
		return row;
	}
}
