package net.belralia.platform.android.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.belralia.client.NetConfig;
import net.belralia.client.Placeholder;
import net.belralia.client.SpriteImage;
import net.belralia.client.caching.CacheControl;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.platform.android.SlotTable;

/**
 * Maps tile ids to the set of segment ids that use them, tracks tiles whose glyph is not yet
 * cached, and keeps the tiles' decoded images.
 */
public class TileIndex
{
  private static final String className = TileIndex.class.getName();

  private final int bufferSize = NetConfig.smallPoolSize;

  private CacheControl imageCache;
  private SlotTable slotPool;
  private Map idSets;
  private Map images;
  private short[] buffer;

  public TileIndex(CacheControl imageCache, Placeholder placeholder)
  {
    this.imageCache = imageCache;
    this.idSets     = new HashMap();
    this.images     = new HashMap();
    this.slotPool   = new SlotTable(false, NetConfig.requestTimeoutMillis);
    this.buffer     = new short[bufferSize];
  }

  private PayloadPacket fetchEntry(int index)
  {
    // A missing glyph acquires a slot, so the tile is awaited.
    PayloadPacket entry = imageCache.getPayload(index);

    if(entry == null)
    {
      slotPool.acquire(index);
    }

    return entry;
  }

  /**
   * Returns null when the channel is not awaited. The set stays in idSets until reset().
   */
  public final Set takeSetFor(PayloadPacket packet)
  {
    Set imageSet = null;
    Integer key = new Integer(packet.channel);

    if(slotPool.isTracked(key))
    {
      slotPool.release(packet.channel);
      imageSet = (Set)idSets.get(key);
    }

    return imageSet;
  }

  public final SpriteImage getImage(int index)
  {
    PayloadPacket entry = fetchEntry(index);
    SpriteImage image = null;

    if(entry != null)
    {
      // The zone is read only once the glyph is cached. The cache hands out a fresh, undecoded
      // image on every call, so a decoded one is taken from images.
      Integer key = new Integer(index);
      image = images.containsKey(key) ? (SpriteImage)images.get(key) : imageCache.getZone(index);
    }

    return image;
  }

  /**
   * Keeps a decoded image until reset() and returns the segment ids that use its tile, or null.
   */
  public final Set keepImage(SpriteImage image)
  {
    Integer key = new Integer(image.id);

    images.put(key, image);

    return (Set)idSets.get(key);
  }

  public final void link(int tileId, int segmentId)
  {
    Integer imgId = new Integer(segmentId);
    Integer tileKey = new Integer(tileId);

    // A tile is tracked on every link, even when its glyph is already cached.
    slotPool.track(tileKey);

    Set imageSet = null;

    if(idSets.containsKey(tileKey))
    {
      imageSet = (Set)idSets.get(tileKey);
    }
    else
    {
      imageSet = new HashSet();
      idSets.put(tileKey, imageSet);
    }

    // The set ignores duplicates, so relinking the same segment has no effect.
    imageSet.add(imgId);
    fetchEntry(tileId);
  }

  public final boolean hasPooledSlots()
  {
    return slotPool.slotCount() > 0;
  }

  /**
   * The shared buffer is overwritten on each call.
   */
  public final short[] fillBuffer(int[] outCount, long now)
  {
    slotPool.collectReady(buffer, outCount, now);

    return buffer;
  }

  public final void reset()
  {
    idSets.clear();
    images.clear();
    slotPool.reset();
  }
}
