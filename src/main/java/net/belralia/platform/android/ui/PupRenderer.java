/*
 * Draws display segments from PUP packets held by a ViewportController into Android bitmaps.
 * renderObject, renderHeader and renderFooter each make an ARGB_8888 bitmap of fixed width. Each
 * draws one segment, or a list of positioned segments, into it and passes whether everything was
 * drawn to requestRedraw, which sends code 10 to the DisplayHandler. drawObject hands each packet
 * of a segment, by subtype, to the image, rectangle or glyph sequence drawer. Missing glyphs,
 * images or dictionary entries make the result incomplete and may start a refetch or event 11.
 * Pooled packets and rectangles are released in finally blocks.
 */
package net.belralia.platform.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.List;

import net.belralia.client.Glyph;
import net.belralia.client.Rectangle;
import net.belralia.client.Segment;
import net.belralia.client.DisplaySegment;
import net.belralia.client.DisplayHandler;
import net.belralia.client.SpriteImage;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqAttrsPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.platform.android.waptrick.R;

public class PupRenderer
{
	private DisplayHandler owner;
	private Paint fillPaint;
	private Paint outlinePaint;
	private int width;
	/**
	 * Read without a lock in requestRedraw, so it is volatile. It is set under the object's
	 * monitor.
	 */
	private volatile boolean drawScheduled;
	/**
	 * Drawn in place of an image that is missing or whose pixels are not ready yet.
	 */
	private Bitmap marker;
	private ViewportController model;

	public PupRenderer(Resources resources, DisplayHandler owner, int width, ViewportController model)
	{
		this.width = width;
		this.marker = BitmapFactory.decodeResource(resources, R.drawable.ms);
		this.model = model;
		this.owner = owner;
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.fillPaint.setColor(Color.BLACK);
		// fillPaint stays in STROKE style between draws. drawRectangle switches it to FILL and
		// afterwards restores STROKE and the previous colour.
		this.fillPaint.setStyle(Style.STROKE);
		this.outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.outlinePaint.setColor(Color.BLUE);
		this.outlinePaint.setStyle(Style.STROKE);
	}

	/**
	 * Sends code 10 to the owner when completed is true and no other caller is sending it. The
	 * unlocked check is a quick exit; the recheck under the lock makes sure only one caller sets
	 * the flag and sends the code, and the flag is cleared once the code is sent.
	 */
	private void requestRedraw(boolean completed)
	{
		//  the condition should be safe, even if not accurate.
		if(!this.drawScheduled && completed)
		{
			boolean doSchedule = false;
			
			synchronized(this)
			{
				if(!this.drawScheduled)
					doSchedule = this.drawScheduled = true;
			}
			
			if(doSchedule)
			{
				owner.onCode(10);
				this.drawScheduled = false;
			}
		}
	}
	
	/**
	 * Returns true once the shape is drawn. An exception in the rounded path leaves the result
	 * false, and the paint is restored either way.
	 */
	private boolean drawRectangle(int x, int y, Rectangle rect, Canvas canvas)
	{
		boolean drawn = false;
		
		int oldColour = this.fillPaint.getColor(); 
		
		if(rect.radius == 0)
		{
			// Ors in a full alpha byte so the packet colour is always opaque; for example 0x336699
			// becomes 0xff336699.
			this.fillPaint.setColor(0xff000000 | rect.colour);
			this.fillPaint.setStyle(Style.FILL);
			canvas.drawRect(x, y, x + rect.width, y + rect.height, this.fillPaint);
			drawn = true;
		}
		else
		{
			Rectangle oldClip = null;
			
			try
			{
				// The current clip bounds are saved in a pooled Rectangle, because each square
				// corner below replaces the clip. The saved clip is put back afterwards.
				oldClip = ObjectPools.obtainRectangle();
				Rect tempClip = canvas.getClipBounds();
				oldClip.x = tempClip.left; oldClip.y = tempClip.top;
				oldClip.width = tempClip.width(); oldClip.height = tempClip.height();
			

				this.fillPaint.setColor(0xff000000 | rect.colour);
				this.fillPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(new RectF(x, y, x + rect.width, y + rect.height), rect.radius, rect.radius, this.fillPaint);

				//  square off the corners that are not rounded
				if (!rect.roundTopLeft)
				{
					// REPLACE sets the clip to just this radius-by-radius corner square, so the
					// fill stays inside it. For example, x 10, y 20 and radius 4 clip to 10..14 by
					// 20..24.
					canvas.clipRect(x, y, x + rect.radius, y + rect.radius, Region.Op.REPLACE);
					canvas.drawRect(x, y, x + rect.radius, y + rect.radius, this.fillPaint);
				}

				if (!rect.roundTopRight)
				{
					canvas.clipRect(x + rect.width - rect.radius, y, x + rect.width - rect.radius + rect.radius, y + rect.radius, Region.Op.REPLACE);
					canvas.drawRect(x + rect.width - rect.radius, y, x + rect.width - rect.radius + rect.radius, y + rect.radius, this.fillPaint);
				}

				if (!rect.roundBottomLeft)
				{
					canvas.clipRect(x, y + rect.height - rect.radius, x + rect.radius, y + rect.height - rect.radius + rect.radius, Region.Op.REPLACE);
					canvas.drawRect(x, y + rect.height - rect.radius, x + rect.radius, y + rect.height - rect.radius + rect.radius, this.fillPaint);
				}

				if (!rect.roundBottomRight)
				{
					canvas.clipRect(x + rect.width - rect.radius, y + rect.height - rect.radius, x + rect.width - rect.radius + rect.radius, y + rect.height - rect.radius + rect.radius, Region.Op.REPLACE);
					canvas.drawRect(x + rect.width - rect.radius, y + rect.height - rect.radius, x + rect.width - rect.radius + rect.radius, y + rect.height - rect.radius + rect.radius, this.fillPaint);
				}
				
				// Restores the saved clip. Without this, later draws on this canvas would stay
				// confined to the last corner square.
				canvas.clipRect(oldClip.x, oldClip.y, oldClip.x + oldClip.width, oldClip.y + oldClip.height, Region.Op.REPLACE);

				drawn = true;
			}
			catch(Exception ex)
			{
			
			}
			finally
			{
				if(oldClip != null)
					ObjectPools.releaseRectangle(oldClip);
			}
		}
		
		this.fillPaint.setColor(oldColour);
		this.fillPaint.setStyle(Style.STROKE);

		return drawn;
	}
	
	private boolean drawGlyphSeq(int x, int y, Segment parentSeg, PUPRawPacket packet, PUPGlyphSeqAttrsPacket attrs, DictionaryPacket dict, Canvas canvas)
	{
		PUPGlyphSeqPacket gsPacket = null;
		boolean complete = true;
		
		try
		{
			gsPacket = (PUPGlyphSeqPacket)packet.decode();

			// Each sequence starts at the running attrs offset, which then grows by spacing along
			// the vertical or horizontal axis. With offsetX 0 and spacing 12, the first sequence
			// draws at x and the next at x + 12.
			x += attrs.offsetX;
			y += attrs.offsetY;

			if (attrs.vertical)
				attrs.offsetY += attrs.spacing;
			else
				attrs.offsetX += attrs.spacing;


			// delta is the running horizontal pen position within the sequence. It adds up the
			// packet's per-glyph delta and each drawn glyph's advance.
			int delta = 0;
			byte[] binData = gsPacket.bitmapData.data;
			int binIdx = 0;
			
			int glyphIdx = 0;
			while(glyphIdx < gsPacket.glyphCount)
			{
				int glyphId = 0;
				
				// A 0xff byte escapes a two-byte big-endian glyph id, so ff 01 2c gives 300. Any
				// other byte is an index into the dictionary's entries.
				int ch = binData[binIdx] & 0xff;
				if (ch == 0xff || ch == 0xffffffff)
				{
					binIdx++;
					glyphId =   ((binData[binIdx] << 8) & 0xff00);
					binIdx++;
					glyphId |=  (binData[binIdx] & 0xff);
				}
				else if (ch < dict.entries.length)
				{
					glyphId = dict.entries[ch];
					// An entry of -1, or an index past the table, asks the model to refetch the
					// dictionary by its channel. The glyph is then skipped and the sequence marked
					// incomplete.
					if (glyphId == -1)
						this.model.refetchPacket(dict.channel);
				}
				else
				{
					glyphId = -1;
					this.model.refetchPacket(dict.channel);
				}
			
				Glyph g = null;
				Glyph styled = null;
				boolean drawn = false;
				
				try
				{
					if(glyphId != -1)
					{
						g = this.model.getGlyph(glyphId, parentSeg.segmentId);
						// A non-zero attrs colour swaps in a coloured copy from CacheManager. Only
						// that copy goes back to the pool in finally; the base glyph does not.
						if (attrs.colour != 0 && g != null)
							styled = g = CacheManager.lookupGlyph(g, attrs.colour);

						if (g != null)
						{
							// The packet's delta is added before drawing and the advance after, so
							// a skipped glyph adds neither.
							delta += gsPacket.getDelta(glyphIdx);

							// Draws the glyph's pixel array with stride g.width at the pen
							// position offset by its bearings, with alpha enabled.
							canvas.drawBitmap(g.pixels.getData(), 0, g.width, x + delta + g.bearingX, y + g.bearingY, g.width, g.height, true, null);

							delta += g.getAdvance();
							drawn = true;
						}
					}
				}
				finally
				{
					if(styled != null)
						ObjectPools.releaseGlyph(styled);
				}
				
				if(!drawn)
					complete = false;
				
				glyphIdx++;
				// Steps past the last byte read, whether that was a one-byte index or the final
				// byte of an escape.
				binIdx++;
			}
		}
		finally
		{
			if(gsPacket != null)
				ObjectPools.releaseGlyphSeqPacket(gsPacket);
		}
	
		return complete;
	}

	/**
	 * Packets are handled in order, so an attrs packet (subtype 3) only affects glyph sequences
	 * that come after it. Unknown subtypes and glyph sequences without a dictionary make the
	 * result false. A null segment also returns false.
	 */
	private boolean drawObject(int x, int y, DisplaySegment segment, Canvas canvas)
	{
		boolean complete = false;
		DictionaryPacket dict = null;
		PUPGlyphSeqAttrsPacket attrs = null;
		
		try
		{
			if(segment != null)
			{
				// For a repeating segment, the repeat count is used as the dictionary packet id.
				// Otherwise dict stays null and every subtype 2 packet counts as not drawn.
				if(segment.isRepeating())
				{
					int c = segment.getRepeatCount();
					dict = this.model.getPacket(c);
				}
				
				// One attrs object is shared by every glyph sequence in the segment, so the
				// offsets that drawGlyphSeq accumulates carry over from one sequence to the next.
				attrs = ObjectPools.obtainGlyphSeqAttrsPacket();
				complete = true;
	
				for(PUPRawPacket packet : segment.getPackets())
				{
					boolean isOk = false;
					
					switch(packet.subType)
					{
						case 0:
							isOk = drawImgSeq(x, y, packet, canvas);
							break;
						case 1:
							isOk = drawRectPacket(x, y, packet, canvas);
							break;
						case 2:
							if(dict != null)
								isOk = drawGlyphSeq(x, y, segment, packet, attrs, dict, canvas);
							break;
						case 3:
							attrs.initialise(packet);
							isOk = true;
							break;
						default:
							break;
					}
			
					if(!isOk)
						complete = false;
				}
			}
		}
		finally
		{
			ObjectPools.releaseGlyphSeqAttrsPacket(attrs);
		}
		
		return complete;
	}
	
	private boolean drawImgSeq(int x, int y, PUPRawPacket packet, Canvas canvas)
	{
		PUPImgSeqPacket imgSeqPacket = null;
		
		try
		{
			boolean isOk = true;
			imgSeqPacket = (PUPImgSeqPacket)packet.decode();
			
			x += imgSeqPacket.originX;
			y += imgSeqPacket.originY;

			int binIdx = 0;
			// compressed sets the layout: when true, items run left to right by width; otherwise
			// they run top to bottom by height.
			for(int i = 0; i < imgSeqPacket.frameCount; i++)
			{
				boolean drawn = false;
				
				//  each entry is three bytes: the first is skipped, the next two hold the item id
				binIdx++;
				int ch = (imgSeqPacket.pixelData[binIdx++] << 8 & 0xff00) | (imgSeqPacket.pixelData[binIdx++] & 0xff);
			    SpriteImage obj = this.model.getImage(ch);

			    // A missing item still draws the marker and advances by the marker's size, but it
			    // leaves drawn false, which makes the whole result false.
			    if (obj == null)
			    {
			    	canvas.drawBitmap(marker, x, y, null);
			    	
			    	if (imgSeqPacket.compressed)
			    		x += marker.getWidth();
			    	else
			    		y += marker.getHeight();
			    }
			    else
			    {
			    	// Type 0 items hold raw pixels, decoded on the dispatcher's worker (sent there as
			    	// event 11) and kept by the ViewportController. Other types are decoded from
			    	// obj.data on every draw; a decode failure is ignored and still counts as drawn.
			    	if (obj.format == 0)
		        	{
			    		if(obj.pixels == null)
			    		{
			    			canvas.drawBitmap(marker, x, y, null);
			    			owner.onChanged(11, obj);
			    		}
			    		else
			    			canvas.drawBitmap(obj.pixels, 0, obj.width, x, y, obj.width, obj.height, false, null);
		        	}
			    	else
			    	{
				    	try
				    	{
				    		Bitmap b = BitmapFactory.decodeByteArray(obj.compressed, 0, obj.compressed.length);
			    			canvas.drawBitmap(b, x, y, null);
				    	} catch (Exception ex) { }
			    	}
			    	
			    	// Reached for every found item, so a type 0 item still waiting for its pixels
			    	// counts as drawn.
			    	drawn = true;
			    	
			    	if (imgSeqPacket.compressed)
			    		x += obj.width;
			    	else
			    		y += obj.height;
				}
			
			    if (!drawn)
		        	isOk = false;
			}
			
			return isOk;
		}
		finally
		{
			ObjectPools.releaseImgSeqPacket(imgSeqPacket);
		}
	}
	
	/**
	 * Each int[] holds a segment id followed by its x and y, shifted by the origin; {7, 120, 40}
	 * with origin (100, 0) draws at (20, 40). A missing segment marks the list incomplete, but the
	 * rest are still drawn.
	 */
	private boolean drawList(Canvas canvas, Point origin, List<int[]> list)
	{
		boolean complete = true;
		int count = list.size();
		
		for(int i = 0; i < count; i++)
		{
			int[] trip = list.get(i);
			Integer segId = trip[0];
			
			DisplaySegment segment = (DisplaySegment)this.model.getEntity(segId);
			
			if(segment == null || !drawObject(trip[1] - origin.x, trip[2] - origin.y, segment, canvas))
				complete = false;
		}

		return complete;
	}
	
	private boolean drawRectPacket(int x, int y, PUPRawPacket packet, Canvas canvas)
	{
		boolean complete = true;
		PUPRectPacket rectPacket = null;
		
		try
		{
			// Rectangle positions are relative to the segment position passed in. A failed
			// rectangle makes the result false while the others still draw.
			rectPacket = (PUPRectPacket)packet.decode();
			
			int count = rectPacket.rectangles.length;
			for(int i = 0; i < count; i++)
			{
				Rectangle r = rectPacket.rectangles[i];
				
				if(!drawRectangle(x + r.x, y + r.y, r, canvas))
					complete = false;
			}
		}
		finally
		{
			ObjectPools.releaseRectPacket(rectPacket);
		}
		
		return complete;
	}
	
	public final Bitmap renderObject(int segmentID)
	{
		try
		{
			DisplaySegment segment = (DisplaySegment)this.model.getEntity(segmentID);

			if(segment != null)
			{
				// The bitmap uses the renderer's fixed width and the segment's own height. Any
				// Throwable, including one from allocation, ends in a null result.
				Bitmap image = Bitmap.createBitmap(this.width, segment.height, Bitmap.Config.ARGB_8888);
				requestRedraw(drawObject(0, 0, segment, new Canvas(image)));
				return image;
			}
		}
		catch(Throwable ex)
		{
			
		}
		
		return null;
	}
	
	public final Paint getOutlinePaint() { return this.outlinePaint; }

	/**
	 * Draws only while hasHeader is true. The value of getHeaderHeight is used as the bitmap
	 * height, and a value of zero or less returns null.
	 */
	public final Bitmap renderHeader()
	{
		try
		{
			if (this.model.hasHeader())
			{
				int height = this.model.getHeaderHeight();
				if(height > 0)
				{
					Bitmap image = Bitmap.createBitmap(this.width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(image);
					// Whether a redraw is requested depends only on every listed segment drawing
					// completely. The bitmap is returned either way.
					requestRedraw(drawList(canvas, this.model.getHeaderOrigin(), this.model.getHeaderSegments()));
					return image;
				}
			}
		}
		catch(Throwable ex)
		{
			
		}
		
		return null;
	}

	/**
	 * Draws only when hasFooter is true, using getFooterHeight as the bitmap height. Returns null
	 * when the height is zero or less, or on any error.
	 */
	public final Bitmap renderFooter()
	{
		try
		{
			if (this.model.hasFooter())
			{
				int height = this.model.getFooterHeight();
				if(height > 0)
				{
					Bitmap image = Bitmap.createBitmap(this.width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(image);
					// As with the header, an incomplete draw still returns the partial bitmap but
					// sends no redraw code.
					requestRedraw(drawList(canvas, this.model.getFooterOrigin(), this.model.getFooterSegments()));
					return image;
				}
			}
		}
		catch(Throwable ex)
		{
			
		}
		
		return null;
	}
}
