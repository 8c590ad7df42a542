/*
 * Builds the layout of one screen from a StatusSegment. load splits its entries into left and
 * right spans around a scroll-area entry, derives scroll and end positions from the height, and
 * fetches each listed segment. Segments come from segmentsById first, then from the CacheControl;
 * a miss acquires a slot in slotPool, and the segment arrives later through handlePacket, which
 * feeds addSegment the same way. addSegment records the segment, expands a scroll area's children,
 * stores navigation packets in the SequenceCache, links image-sequence tiles in the TileIndex and
 * notifies the DisplayHandler. setHost must precede load, and reset clears the per-screen state.
 */
package net.belralia.platform.android.ui;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belralia.client.DisplayHandler;
import net.belralia.client.DisplaySegment;
import net.belralia.client.MenuSegment;
import net.belralia.client.NetConfig;
import net.belralia.client.Placeholder;
import net.belralia.client.ScrollArea;
import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.caching.CacheControl;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.platform.android.SlotTable;
import net.belralia.shared.ProtocolException;

public class PacketLayout
{
  private static final String className = PacketLayout.class.getName();
  private static final int bufferSize = NetConfig.largePoolSize;

  private DisplayHandler host;

  private PupPacketCache packetCache;
  private SequenceCache navigation;
  private TileIndex tileIndex;
  private CacheControl cache;
  private SlotTable slotPool;
  private StatusSegment sourceData;
  private MenuSegment patternPacket;
  /**
   * The first scroll area (type 4) added since reset. While it is set, later scroll areas are
   * recorded but their children are not expanded.
   */
  private ScrollArea groupPacket;
  private int height;
  private int margin;
  private int baseOffset;
  private int scrollY;
  private Point origin;
  private Point endPoint;
  private boolean leftPresent;
  private boolean rightPresent;
  /**
   * anchored and flagged are set by load and stay true until reset.
   */
  private boolean anchored;
  private boolean flagged;
  /**
   * The reusable array that fillBuffer fills and returns, sized NetConfig.largePoolSize.
   */
  private short[] buffer;

  /**
   * Segments seen so far, by identifier, whether they came from the cache or from handlePacket.
   * getSegment consults this map before the cache.
   */
  private Map segmentsById;
  /**
   * Holds {id, x, y} for display entries with flag 0 that load finds before any scroll-area entry.
   * rightSpans holds those found after it.
   */
  private List leftSpans;
  /**
   * Ids of the expanded scroll area's children. A display segment with one of these ids fires
   * onChanged(21).
   */
  private List childIds;
  private List rightSpans;
  /**
   * One DisplaySegment per scroll-area child, carrying only the child's id and its visibility
   * value as height. getEntries exposes this list.
   */
  private List entries;

  /**
   * Spans are {segment id, x, y}. Returns the first match, or null.
   */
  private static int[] findSpan(int segmentId, List container)
  {
    int[] item = null;
    Iterator itr = container.iterator();

    while(itr.hasNext())
    {
      item = (int[])itr.next();

      if(item[0] == segmentId)
      {
        return item;
      }
    }

    return null;
  }

  public PacketLayout(CacheControl cache, int height, int margin, SequenceCache navigation, PupPacketCache packetCache, TileIndex tileIndex, Placeholder placeholder)
  {
    this.cache       = cache;
    this.height      = height;
    this.margin      = margin;
    this.navigation  = navigation;
    this.packetCache = packetCache;
    this.tileIndex   = tileIndex;
    // load and addSegment track ids here, getSegment acquires a slot on a cache miss, and
    // handlePacket releases the slot.
    this.slotPool    = new SlotTable(false, NetConfig.requestTimeoutMillis);
    this.buffer      = new short[bufferSize];

    segmentsById = new HashMap();
    leftSpans  = new ArrayList();
    childIds   = new ArrayList();
    rightSpans = new ArrayList();
    entries    = new ArrayList();
  }

  private void addSegment(Segment segment)
  {
    boolean isTracked = false;

    // Only segment types 1, 2, 3, 4 and 6 are recorded. Any other type leaves the layout
    // untouched, including its packets and its repeat link.
    switch(segment.segmentType)
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      {
        isTracked = true;

        break;
      }
    }

    if(isTracked)
    {
      Integer key = segment.getIdentifier();

      segmentsById.put(key, segment);

      // A scroll area already laid out (the same one again, from the cache and from the server)
      // does not list its children twice.
      if(segment.segmentType == 4 && groupPacket == null)
      {
        groupPacket = (ScrollArea)segment;

        int[] offsets = groupPacket.entries;
        int offsetCount = offsets.length;

        // Scroll-area entries are six ints each: the second is the child id and the fifth its
        // visibility. For the six ints {0, 12, 0, 0, 40, 0}, child 12 gets a DisplaySegment with
        // height 40.
        for(int i = 0; i < offsetCount;)
        {
          int segmentId = offsets[i + 1];
          int visibility = offsets[i + 4];
          Integer segKey = new Integer(segmentId);

          slotPool.track(segKey);
          // The child id is added before the recursive call, so a cached display child fires
          // onChanged(21). Uncached children are requested by getSegment and arrive through
          // handlePacket.
          childIds.add(segKey);

          DisplaySegment entry = new DisplaySegment();

          entry.segmentId = segmentId;
          entry.height = visibility;
          entries.add(entry);

          // Recursion stays one level deep because groupPacket is already set: a nested
          // scroll-area child is recorded but not expanded.
          Segment childSegment = getSegment(segmentId);

          if(childSegment != null)
          {
            addSegment(childSegment);
          }

          i += 6;
        }
      }
      else if(segment.segmentType == 2)
      {
        patternPacket = (MenuSegment)segment;

        boolean isValid = true;

        if(patternPacket.extraPacket == null) isValid = false;
        if(isValid)
        {
          // The menu's extra packet replaces the SequenceCache's single temp map, keyed by the
          // menu's segment id.
          navigation.putTempPacket(patternPacket.segmentId, patternPacket.extraPacket);
        }
      }
      else if(segment.segmentType == 1)
      {
        DisplaySegment displaySegment = (DisplaySegment)segment;
        boolean isValid = true;

        if(displaySegment.extraPacket == null) isValid = false;

        if(isValid)
        {
          // A display segment gets a per-id navigation map keyed by its identifier. A segment
          // without an extra packet adds none.
          navigation.putPacketById(key, displaySegment.extraPacket);
        }

        // One display segment can fire several notifications: 21 as a scroll-area child, 27 as a
        // left span and 28 as a right span.
        if(childIds.contains(key))
        {
          host.onChanged(21, displaySegment);
        }

        if(findSpan(key.intValue(), leftSpans) != null)
        {
          host.onChanged(27, displaySegment);
        }

        if(findSpan(key.intValue(), rightSpans) != null)
        {
          host.onChanged(28, displaySegment);
        }
      }

      PUPRawPacket[] packets = segment.getPackets();
      int packetCount = packets.length;

      for(int i = 0; i < packetCount; i++)
      {
        PUPRawPacket rawPacket = packets[i];

        if(rawPacket.subType == 0) //image-seq
        {
          PUPImgSeqPacket seqPacket = null;

          try
          {
            seqPacket = (PUPImgSeqPacket)rawPacket.decode();

            int tileCount = seqPacket.frameCount;
            byte[] pixelData = seqPacket.pixelData;
            int j = 0;
            int offset = 0;
            int tileId = 0;

            // Each frame entry is three bytes: a skipped lead byte and then a big-endian tile id.
            // The bytes {7, 0x01, 0x2C} give tile 0x012C, which is 300.
            while(j < tileCount)
            {
              // each entry has a leading byte before its two-byte tile id
              offset++;

              tileId = 0;
              // The mask removes the sign extension of a negative byte: byte 0x81 shifts to
              // 0xFFFF8100 and masks to 0x8100.
              tileId = tileId | (pixelData[offset++] << 8) & 0xFF00;
              tileId = tileId | (pixelData[offset++] & 0xFF);

              // Each tile is linked to this segment, so TileIndex can later name the segments that
              // use the tile.
              tileIndex.link(tileId, segment.getIdentifier().intValue());

              j++;
            }
          }
          catch(ProtocolException ignore){}
          finally
          {
            // This runs for every image-sequence packet, whether decoding and the tile loop finish
            // or a ProtocolException ends them.
            ObjectPools.releaseImgSeqPacket(seqPacket);
          }
        }
      }

      // Repeating segments are registered with the packet cache under their repeat count.
      if(segment.isRepeating())
      {
        int repeat = segment.getRepeatCount();

        packetCache.link(repeat, segment.segmentId);
      }
    }
  }

  private int computeBaseOffset()
  {
    int base = 0;

    // With right spans at y 500 and 650 and a height of 800, the smallest y, 500, gives a base
    // offset of 300. Without right spans the base offset is 0.
    if(rightPresent)
    {
      int rightPos = Integer.MAX_VALUE;
      int[] span;
      int spanBottom;
      Iterator itr = rightSpans.iterator();

      while(itr.hasNext())
      {
        span = (int[])itr.next();
        spanBottom = span[2];

        if(spanBottom < rightPos)
        {
          rightPos = spanBottom;
        }
      }

      base = height - rightPos;
    }

    return base;
  }

  public final List getEntries()
  {
    return entries;
  }

  /**
   * Only segments tracked by the layout are processed, and the slot is released before addSegment.
   * A re-sent segment is added again; a scroll area lists its children only once (addSegment).
   */
  public final void handlePacket(Segment segment)
  {
    Integer key = segment.getIdentifier();
    boolean isPartialLoad = slotPool.isTracked(key);

    if(isPartialLoad)
    {
      slotPool.release(segment.segmentId);
      addSegment(segment);
    }
  }

  /**
   * Entries are six ints: flag, segment id, an unused value, x, y and type. Spans and flags
   * add to earlier calls until reset().
   */
  public final void load(StatusSegment segment)
  {
    sourceData = segment;

    int[] entries = sourceData.getOffsets();
    int entryCount = entries.length;
    int segmentId = 0;

    Point anchorPoint = null;
    boolean isAtRight = false;

    for(int index = 0; index < entryCount;)
    {
      int entryFlag = entries[index++];

      segmentId = entries[index++];

      // the third value of an entry is not used here
      index++;

      int x = entries[index++];
      int y = entries[index++];
      int segmentType = entries[index++];

      // Every entry after a scroll-area entry counts as right side. With entry types {1, 4, 1},
      // the first display span goes left and the last goes right.
      if(segmentType == 4)
      {
        anchorPoint = new Point(x, y);
        anchored = true;

        isAtRight = true;
      }
      else if(segmentType == 2)
      {
        flagged = true;
      }
      else if(segmentType == 1 && entryFlag == 0)
      {
        if(isAtRight)
        {
          int[] span = {segmentId, x, y};

          rightSpans.add(span);
        }
        else
        {
          int[] span = {segmentId, x, y};

          leftSpans.add(span);
        }
      }

      // Every entry's id is tracked whatever its type, so handlePacket accepts it later.
      slotPool.track(new Integer(segmentId));
    }

    leftPresent = leftSpans.size() > 0;
    rightPresent = rightSpans.size() > 0;
    // rightPresent must be set first, because computeBaseOffset reads it.
    baseOffset = computeBaseOffset();
    // The anchor's y is the entry's y value. With no left spans the result is 0.
    scrollY = leftPresent ? (anchored ? anchorPoint.y : rightPresent ? height - baseOffset : height - margin) : 0;
    origin = new Point(0, 0);
    // With a height of 800 and a base offset of 300, the end point is (0, 500).
    endPoint = new Point(0, height - baseOffset);

    // host is read here and in addSegment, so setHost must have been called before load or this
    // throws NullPointerException.
    host.onCode(20);
    host.onCode(24);

    // This second pass reads only each entry's segment id; the other five reads just advance the
    // index, six per entry.
    for(int index2 = 0; index2 < entryCount;)
    {
      segmentId = entries[index2++];
      segmentId = entries[index2++];

      // Segments found in segmentsById or the cache are added now. Misses get their slot acquired
      // and arrive through handlePacket.
      Segment imgSegment = getSegment(segmentId);
      if(imgSegment != null)
      {
        addSegment(imgSegment);
      }

      segmentId = entries[index2++];
      segmentId = entries[index2++];
      segmentId = entries[index2++];
      segmentId = entries[index2++];
    }
  }

  public final void setHost(DisplayHandler host)
  {
    this.host = host;
  }

  public final int[] getLeftSpan(int segmentId)
  {
    return findSpan(segmentId, leftSpans);
  }

  public final short[] fillBuffer(int[] outCount, long now)
  {
    // The same array is returned on every call, so its contents are valid only until the next
    // call.
    slotPool.collectReady(buffer, outCount, now);

    return buffer;
  }

  public final boolean hasLeft()
  {
    return leftPresent;
  }

  public final int[] getRightSpan(int segmentId)
  {
    return findSpan(segmentId, rightSpans);
  }

  public final Point getOrigin()
  {
    return origin;
  }

  public final Segment getSegment(int segmentId)
  {
    Integer key = new Integer(segmentId);
    Segment segment = null;

    // A cache hit is stored here whatever its type. addSegment stores it again only for tracked
    // types.
    if(segmentsById.containsKey(key))
    {
      segment = (Segment)segmentsById.get(key);
    }
    else
    {
      // A cache miss acquires a slot so the segment is awaited. Hits are kept in segmentsById for
      // later calls.
      segment = cache.getEntry(segmentId);

      if(segment != null)
      {
        segmentsById.put(key, segment);
      }
      else
      {
        slotPool.acquire(segmentId);
      }
    }

    return segment;
  }

  public final List getLeftSpans()
  {
    return leftSpans;
  }

  public final boolean hasRight()
  {
    return rightPresent;
  }

  public final Point getEndPoint()
  {
    return endPoint;
  }

  public final List getRightSpans()
  {
    return rightSpans;
  }

  public final boolean isFlagged()
  {
    return flagged;
  }

  public final MenuSegment getPatternPacket()
  {
    return patternPacket;
  }

  public final boolean isAnchored()
  {
    return anchored;
  }

  public final ScrollArea getGroupPacket()
  {
    return groupPacket;
  }

  public final int getScrollY()
  {
    return scrollY;
  }

  public final int getBaseOffset()
  {
    return baseOffset;
  }

  public final boolean hasPooledSlots()
  {
    return slotPool.slotCount() > 0;
  }

  /**
   * Clears the per-screen state but keeps host, sourceData, height and margin. It leaves the
   * SequenceCache, the packet cache and the TileIndex untouched.
   */
  public final void reset()
  {
    leftPresent  = false;
    rightPresent = false;
    anchored      = false;
    flagged     = false;
    baseOffset   = 0;
    scrollY    = 0;
    origin       = null;
    endPoint     = null;
    patternPacket   = null;
    groupPacket = null;

    slotPool.reset();

    segmentsById.clear();
    leftSpans.clear();
    childIds.clear();
    entries.clear();
    rightSpans.clear();
  }
}
