/*
 * Displays one segment's image along with the tappable outline areas parsed from the segments
 * added to it. addSegment appends to items, areas and navigationMaps until reset empties them,
 * which is why a recycled view is reset before reuse. Touches are matched against areas to pick
 * the selected index, each selection change calls invalidate, and onDraw outlines the selected
 * area. setup supplies both the controller that receives touch results and the outline paint, so
 * it must run before the view handles a touch or draws a selection.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belralia.client.Area;
import net.belralia.client.ClientStateMachine;
import net.belralia.client.DisplayHandler;
import net.belralia.client.DisplaySegment;
import net.belralia.client.NavigationMap;
import net.belralia.client.Util;
import net.belralia.client.ViewState;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPGeometryPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public class SegmentView extends ImageView {
	private List items;
	protected DisplayHandler controller;
	private List areas; // a list of drawable areas
	private List navigationMaps;
	private ViewState state;
	private Paint paint;
	/**
	 * Index into areas of the outlined area, or -1 when nothing is selected.
	 */
	private int selectedIndex;

	public SegmentView(Context context) {
		this(context, null, 0);
	}

	public SegmentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SegmentView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setScaleType(ScaleType.CENTER);
		items = new ArrayList(2);
		navigationMaps = new ArrayList(2);
		areas = new ArrayList();
		state = new ViewState();
		selectedIndex = -1;
	}

	/**
	 * Returns the position of the first area containing the point, so an earlier area wins where
	 * areas overlap, and -1 when no area contains it.
	 */
	private int findAreaAt(int x, int y) {
		int index = 0;
		for (Iterator it = areas.iterator(); it.hasNext();) {
			Area area = (Area) it.next();
			if (area.contains(x, y))
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * After the base line, it draws thickness more lines one pixel apart, so thickness 3 gives
	 * four lines. Vertical lines shift right when drawn upward and left otherwise; other lines
	 * shift up when drawn leftward and down otherwise.
	 */
	private void drawThickLine(int startX, int startY, int endX, int endY, int thickness, Canvas canvas) {
		canvas.drawLine(startX, startY, endX, endY, paint);
		if (thickness > 1)
			if (startX == endX) {
				if (startY > endY)
					for (int i = 1; i <= thickness; i++)
						canvas.drawLine(startX + i, startY, endX + i, endY, paint);
				else
					for (int i = 1; i <= thickness; i++)
						canvas.drawLine(startX - i, startY, endX - i, endY, paint);
			}
			else if (startX > endX)
				for (int i = 1; i <= thickness; i++)
					canvas.drawLine(startX, startY - i, endX, endY - i, paint);
			else
				for (int i = 1; i <= thickness; i++)
					canvas.drawLine(startX, startY + i, endX, endY + i, paint);
	}

	public final void reset() {
		selectedIndex = -1;
		state.reset();
		items.clear();
		navigationMaps.clear();
		areas.clear();
	}

	public final void addSegment(Point parentOrigin, int x, int y, DisplaySegment segment) {
		try {
			items.add(segment);
			if (segment.trailerPacket != null) {
				PUPGeometryPacket geometry = null;
				ByteBuf packet = null;
				try {
					packet = ObjectPools.obtainByteBuf();
					packet.setData(segment.trailerPacket.getPayload());
					geometry = ObjectPools.obtainGeometryPacket();
					// geometry header
					try {
						// The header is 7 skipped bits, a 2-bit thickness where 0 is read as 1 (so
						// 1 to 3), 14 skipped bits, a 9-bit area count (0 to 511), 13 skipped
						// bits, and then three colour components. On a header error the area loop
						// uses whatever areaCount holds.
						packet.readBits(7);
						geometry.thickness = packet.readBits(2);
						if (geometry.thickness == 0)
							geometry.thickness = 1;
						packet.readBits(14);
						geometry.areaCount = packet.readBits(9);
						packet.readBits(13);
						geometry.colour = Util.packRgb(packet.readByte(3), packet.readByte(3),
								packet.readByte(3));
					} catch (ProtocolException e) {
						PupPacket.handleError(e, "GeometryPacket.initialise");
					}
					// geometry.areaCount counts the areas in this payload. Each area reads an 8-bit
					// type, a start point and a 4-bit point count (0 to 15).
					for (int i = 0; i < geometry.areaCount; i++) {
						Area area = new Area();
						int id = segment.segmentId;
						try {
							byte type = (byte) packet.readBits(8);
							packet.readBits(1);
							int startX = packet.readBits(-13);
							int startY = packet.readBits(-13);
							int pointCount = packet.readBits(4);
							area.init(id, geometry.thickness, type, startX, startY, pointCount);
							for (int j = 0; j < pointCount; j++)
								area.addPoint(packet.readBits(1) == 0, packet.readBits(-13));
							area.recalculateBounds();
						} catch (ProtocolException e) {
							PupPacket.handleError(e, "GeometryPacket.initialiseArea");
						}
						// Areas are shifted by the offset from parentOrigin to the segment's
						// position; setItem passes null, so its areas stay in the segment's own
						// coordinates. An area whose read failed partway is still added.
						if (parentOrigin != null)
							area.translate(x - parentOrigin.x, y - parentOrigin.y);
						areas.add(area);
					}
				} finally {
					// The pooled buffer and geometry are returned even when parsing throws.
					ObjectPools.releaseGeometryPacket(geometry);
					ObjectPools.releaseByteBuf(packet);
				}
			}
			// Any exception up to here is swallowed after the segment was already added to items,
			// so the view still counts it.
			if (segment.extraPacket != null) {
				NavigationMap map = new NavigationMap();
				map.initialise(segment.segmentId, segment.extraPacket);
				navigationMaps.add(map);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A view holding segments 4 and 7 keeps its selection when given id 7 and drops it when given
	 * id 9.
	 */
	public final void clearSelectionIfRemoved(Integer segmentId) {
		DisplaySegment item;
		boolean valid = false;
		for (Iterator it = items.iterator(); it.hasNext();) {
			item = (DisplaySegment) it.next();
			if (item.segmentId == segmentId.intValue()) {
				valid = true;
				break;
			}
		}
		if (!valid && selectedIndex != -1) {
			selectedIndex = -1;
			invalidate();
		}
	}

	public final void setItem(DisplaySegment item) {
		addSegment(null, 0, 0, item);
		// Sets the minimum and maximum height to the segment's height.
		setRequiredHeight(item.height);
	}

	public final void setup(DisplayHandler controller, Paint outlinePaint) {
		this.controller = controller;
		paint = outlinePaint;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws only when the index names an existing area.
		if (selectedIndex != -1 && selectedIndex < areas.size()) {
			Area area = (Area) areas.get(selectedIndex);
			try {
				int[] xs = area.xs;
				int[] ys = area.ys;
				int totalPoints = area.getPointCount();
				int startX = xs[0];
				int startY = ys[0];
				int lastX = 0;
				int lastY = 0;
				// Each point after the first is joined to the one before it, and a final line
				// joins the last point back to the first to close the outline.
				for (int i = 0; i < totalPoints; i++) {
					int x;
					if (i == 0) {
						lastY = startY;
						x = startX;
					}
					else {
						x = xs[i];
						int y = ys[i];
						drawThickLine(x, y, lastX, lastY, area.thickness, canvas);
						lastY = y;
					}
					lastX = x;
				}
				// close the outline
				drawThickLine(startX, startY, lastX, lastY, area.thickness, canvas);
			} catch (Exception e) {
				// don't do anything, just don't draw area outlined
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A view with no items ignores touches, but every path returns true, so the view consumes
		// each gesture and keeps receiving MOVE and UP events after DOWN.
		if (items.size() > 0) {
			int x, y, action;
			Area area;
			action = event.getAction();
			x = (int) event.getX();
			y = (int) event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// During an active session a press only sends code 52 and selects nothing.
				// Otherwise code 58 is sent, and an area that was hit is highlighted and reported
				// with code 59 and its segment id.
				if (ClientStateMachine.getInstance().isSessionActive())
					controller.onCode(52);
				else {
					controller.onCode(58);
					int index = findAreaAt(x, y);
					if (index != -1) {
						area = (Area) areas.get(index);
						controller.onChanged(59, new Integer(area.segmentId));
						selectedIndex = index;
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release over an area reports code 60 with that area's segment id and kind. The
				// highlight is cleared whether or not the release landed on an area.
				int index = findAreaAt(x, y);
				if (index != -1) {
					area = (Area) areas.get(index);
					Integer[] data = new Integer[] {new Integer(area.segmentId), new Integer(area.kind)};
					controller.onChanged(60, data);
				}
				if (selectedIndex != -1) {
					selectedIndex = -1;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// While dragging, the highlight follows the finger and is cleared outside every
				// area.
				index = findAreaAt(x, y);
				if (index != -1) {
					selectedIndex = index;
					invalidate();
				}
				else if (selectedIndex != -1) {
					selectedIndex = -1;
					invalidate();
				}
				break;
			}
		}
		return true;
	}

	public void setRequiredHeight(int height) {
		setMinimumHeight(height);
		setMaxHeight(height);
	}
}
