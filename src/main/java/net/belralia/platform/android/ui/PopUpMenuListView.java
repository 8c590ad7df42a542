/*
 * Shows the renderer's current menu as a pop-up list of pre-rendered item images. showMenu takes
 * the MenuSegment from the ViewportController. buildSegments slices its packets per item,
 * renderSegment decodes each item's packets, and renderGlyphs draws the glyphs into a Bitmap; the
 * bitmaps then go to a MenuItemAdapter. The shared paint field is created in buildSegments, so
 * renderGlyphs only works after that call. Client events are queued on a Handler and run as
 * PopUpEventTask, while item clicks and show/hide report numbered codes to the controller.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.belralia.client.ClientSession;
import net.belralia.client.ClientStateMachine;
import net.belralia.client.DisplayHandler;
import net.belralia.client.Glyph;
import net.belralia.client.MenuSegment;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqAttrsPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;
import net.belralia.platform.android.waptrick.R;

public class PopUpMenuListView extends RelativeLayout implements AdapterView.OnItemClickListener, EventListener {
	private Paint paint;
	private Handler handler;
	MenuSegment menu;
	DisplayHandler controller;
	ViewportController menuSource;
	ListView listView;
	private int paddingLeft;
	int dividerHeight;

	public PopUpMenuListView(Context context) {
		this(context, null, 0);
	}

	public PopUpMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopUpMenuListView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		handler = new Handler();
		controller = ClientSession.getInstance();
		menuSource = (ViewportController) controller.getRenderer();
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.popup_menu_list_view, this, true);
		listView = (ListView) findViewById(R.id.ctrlApplicationListView);
		listView.setOnItemClickListener(this);
		// The left padding is the starting x for the first glyph of every item, and the divider
		// height is added to each item's height when the pop-up is sized.
		paddingLeft = (int) getResources().getDimension(R.dimen.popup_menu_left_padding);
		dividerHeight = (int) getResources().getDimension(R.dimen.popup_menu_divider_height);
	}

	/**
	 * Reads the glyph sequence byte by byte from the packet's bitmap data and draws each glyph
	 * into a new width-by-height bitmap.
	 */
	private Bitmap renderGlyphs(int colour, int width, int height, PUPGlyphSeqPacket glyphPacket,
			DictionaryPacket dict) {
		int index = 0;
		int current = paddingLeft;
		int top = 0;
		byte[] data = glyphPacket.bitmapData.data;
		paint.setColor(Color.TRANSPARENT);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, width, height, paint);
		for (int i = 0; i < glyphPacket.glyphCount; i++) {
			Glyph colouredCopy = null;
			try {
				// A byte below the dictionary size maps through dict.entries. 0xFF is followed by
				// a two-byte big-endian code, so bytes FF 01 02 give id 258 and, with the
				// increment at the loop end, use three bytes in all. Any other byte gives id 0.
				int id = (data[index] & 0xFF);
				if (id == 0xFF || id == 0xFFFFFFFF) // escape: glyph code follows in the next two bytes
					id = ((data[++index] << 8) & 0xFF00) | (data[++index] & 0xFF);
				else if (id < dict.entries.length)
					id = dict.entries[id];
				else
					id = 0; // not in the dictionary
				Glyph glyph = CacheManager.getGlyph(id);
				// A non-zero colour swaps in a coloured copy from the cache, and the copy is
				// remembered so the finally block returns it to the pool even if drawing throws.
				if (colour != 0 && glyph != null) {
					colouredCopy = glyph = CacheManager.lookupGlyph(glyph, colour);
				}
				if (glyph != null) {
					// The packet's per-glyph delta is added before drawing and the glyph's advance
					// after, so x moves left to right; a glyph that is not found skips both.
					current += glyphPacket.getDelta(i);
					if (i == 0) { // vertical position from the first glyph
						// Only the first glyph sets the vertical offset, centring its extent. For
						// height 40, bearingY 4 and glyph height 20, baseline is 24 and top is 8,
						// and every later glyph uses that top.
						int baseline = glyph.bearingY + glyph.height;
						top = (height - baseline) >> 1;
					}
					int x = current + glyph.bearingX;
					int y = top + glyph.bearingY;
					canvas.drawBitmap(glyph.pixels.getData(), 0, glyph.width, x, y, glyph.width, glyph.height, true,
							null);
					current += glyph.getAdvance();
				}
			} catch (Exception e) {
				// A failing glyph is logged and skipped, and index still advances by one so the
				// rest of the sequence is read.
				Log.e("BINU", "MENU", e);
			} finally {
				if (colouredCopy != null)
					ObjectPools.releaseGlyph(colouredCopy);
			}
			index++;
		}
		return bitmap;
	}

	/**
	 * Packets are handled in array order, so the attributes in a subtype 3 packet only colour
	 * glyph sequences that come after it. With several glyph sequences the last one's bitmap is
	 * returned, and with none the result is null.
	 */
	private Bitmap renderSegment(MenuSegment segment, PUPRawPacket[] packets, DictionaryPacket dict)
			throws ProtocolException {
		PUPGlyphSeqPacket glyphPacket = null;
		PUPGlyphSeqAttrsPacket attrs = null;
		Bitmap rendered = null;
		try {
			attrs = ObjectPools.obtainGlyphSeqAttrsPacket();
			for (int i = 0; i < packets.length; i++) {
				PUPRawPacket packet = packets[i];
				switch (packet.subType) {
				case 2: // glyph sequence
					glyphPacket = (PUPGlyphSeqPacket) packet.decode();
					rendered = renderGlyphs(attrs.colour, segment.width, segment.height, glyphPacket, dict);
					ObjectPools.releaseGlyphSeqPacket(glyphPacket);
					// Cleared after release so the finally block does not release it a second
					// time; it is non-null there only when decoding or rendering threw.
					glyphPacket = null;
					break;
				case 3: // glyph sequence attributes
					attrs.initialise(packet);
					break;
				}
			}
		} finally {
			ObjectPools.releaseGlyphSeqAttrsPacket(attrs);
			ObjectPools.releaseGlyphSeqPacket(glyphPacket);
		}
		return rendered;
	}

	/**
	 * Returns an empty list unless the segment is repeating and its repeat count names a
	 * dictionary packet in the menu source. Any exception ends the loop, and the bitmaps built so
	 * far are returned.
	 */
	private List buildSegments(MenuSegment segment) {
		DictionaryPacket dict = null;
		PUPRawPacket[] packets;
		List segments = new ArrayList();
		try {
			if (segment.isRepeating()) {
				int id = segment.getRepeatCount();
				dict = menuSource.getPacket(id);
			}
			if (dict != null) {
				paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				packets = segment.getPackets();
				int j = 0;
				// Packets are split consecutively by itemSizes: sizes {2, 3} give item 0 packets 0
				// and 1, and item 1 packets 2 to 4.
				for (int i = 0; i < segment.itemCount; i++) {
					PUPRawPacket[] itemPackets = new PUPRawPacket[segment.itemSizes[i]];
					for (int k = 0; k < itemPackets.length; k++)
						itemPackets[k] = packets[j++];
					segments.add(renderSegment(segment, itemPackets, dict));
				}
			}
		} catch (ProtocolException e) {
		} catch (Exception e) {
		}
		return segments;
	}

	static void showMenu(PopUpMenuListView view) {
		// Nothing happens if there is no menu or the pop-up is already showing, so repeated calls
		// do not rebuild the list.
		if (view.menuSource.hasMenu() && view.getVisibility() != View.VISIBLE) {
			MenuSegment segment = view.menuSource.getMenu();
			segment.selectedItem = 0;
			view.menu = segment;
			List items = view.buildSegments(segment);
			view.listView.setAdapter(new MenuItemAdapter(view.getContext(), items));
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			int width = segment.width;
			// Leaves room for one row beyond the items: with height 30, divider 2 and 4 items, the
			// pop-up is 32 × 5 = 160 pixels tall.
			int height = (segment.height + view.dividerHeight) * (segment.itemCount + 1);
			layoutParams.width = width;
			layoutParams.height = height;
			view.setLayoutParams(layoutParams);
			view.setVisibility(View.VISIBLE);
			view.controller.onChanged(55, segment.getIdentifier());
		}
	}

	static void hideMenu(PopUpMenuListView view) {
		// Acts only while visible, so code 57 is sent once per showing.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			view.controller.onCode(57);
		}
	}

	@Override
	public final void handleEvent(Event event) {
		// The Handler was created on the thread that built the view, so events run there rather
		// than on the caller's thread.
		handler.post(new PopUpEventTask(this, event));
	}

	@Override
	public final boolean accepts(int eventCode) {
		boolean result = false;
		switch (eventCode) {
		case 54:
		case 56:
		case 58:
		case 80:
			result = true;
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// With an active session only code 52 is sent. Otherwise code 58 is sent, then code 60
		// with the menu identifier and position + 50 (position 2 gives 52). Code 56 follows in
		// both cases.
		if (ClientStateMachine.getInstance().isSessionActive())
			controller.onCode(52);
		else {
			controller.onCode(58);
			Integer[] data = new Integer[] {menu.getIdentifier(), new Integer(position + 50)};
			controller.onChanged(60, data);
		}
		controller.onCode(56);
	}
}
