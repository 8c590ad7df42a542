/*
 * Resolves navigation lookups for a ViewState from maps built out of raw packets: one shared map,
 * one temp map, and per-id maps obtained from ObjectPools. fillLookup tries the temp map when its
 * source is the state's top id, otherwise that id's own map, then the shared map.
 * fillLookupFallback tries the shared map and then any per-id map. A hit writes the entry's mode,
 * slot and index into the state.
 */
package net.belralia.platform.android.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.belralia.client.NavigationMap;
import net.belralia.client.ViewState;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public class SequenceCache
{
  private static final String className = SequenceCache.class.getName();

  private NavigationMap sharedMap = new NavigationMap();
  private NavigationMap tempMap = new NavigationMap();
  private Map mapsById = new HashMap();

  /**
   * Ids below 50 test bits of pathMask from bit 23 downward; the row is the count of set bits for
   * smaller ids, and -2 means the id's bit is clear. With bits set for ids 1 and 3, id 3 gives row
   * 1, and ids 24 to 49 shift to a zero mask and always give -2. Ids 50 and up index past bitCount
   * into the extra rows, or give -1 beyond extraCount.
   */
  private static int indexOf(int packetId, NavigationMap navigationSet)
  {
    if((packetId < 50))
    {
      int mask = 8388608 >> packetId;

      if((mask & navigationSet.pathMask) != 0)
      {
        int offset = 0;

        for(int pc = 0; pc < packetId; pc++)
        {
          mask = 8388608 >> pc;

          if((mask & navigationSet.pathMask) != 0)
          {
            offset++;
          }
        }

        return offset;
      }
      else
      {
        return -2;
      }
    }
    else
    {
      int index = packetId - 50;

      if(index < navigationSet.extraCount)
      {
        return navigationSet.bitCount + index;
      }
      else
      {
        return -1;
      }
    }
  }

  public final void clear()
  {
    sharedMap.reset();
    tempMap.reset();

    // Per-id maps go back to the pool, while the shared and temp maps are reset in place and kept.
    Iterator itr = mapsById.keySet().iterator();

    while(itr.hasNext())
    {
      NavigationMap navigationSet = (NavigationMap)mapsById.get(itr.next());

      ObjectPools.releaseNavigationMap(navigationSet);
    }

    mapsById.clear();
  }

  public final void putSharedPacket(int sourcePacketId, PUPRawPacket sourcePacket)
  {
    try
    {
      sharedMap.initialise(sourcePacketId, sourcePacket);
    }
    catch(Exception ignore){}
  }

  public final void putPacketById(Integer key, PUPRawPacket value)
  {
    try
    {
      // An existing map for the key is reinitialised in place. Exceptions from initialise are
      // swallowed.
      if(mapsById.containsKey(key))
      {
        ((NavigationMap)mapsById.get(key)).initialise(key.intValue(), value);
      }
      else
      {
        NavigationMap navigationSet = ObjectPools.obtainNavigationMap();

        navigationSet.initialise(key.intValue(), value);
        mapsById.put(key, navigationSet);
      }
    }
    catch(Exception ignore){}
  }

  public final boolean fillLookup(ViewState state)
  {
    NavigationMap matchingSet = null;
    boolean hasTarget = false;
    Integer srcId = new Integer(state.top);
    int packetId = state.alpha;
    int offset = -1;

    // When the temp map's source matches, the per-id maps are skipped.
    if((tempMap.isSourceSet() && tempMap.sourceId == state.top))
    {
      offset = indexOf(packetId, tempMap);

      // Only -1 is rejected here. A -2 keeps matchingSet set, which skips the shared-map fallback
      // below but still fails the final offset check; the same holds for a per-id map.
      if(offset != -1)
      {
        matchingSet = tempMap;
      }
    }
    else
    {
      if(mapsById.containsKey(srcId))
      {
        matchingSet = (NavigationMap)mapsById.get(srcId);
        offset = indexOf(packetId, matchingSet);

        if(offset == -1)
        {
          matchingSet = null;
        }
      }
    }

    if((matchingSet == null) && (sharedMap.isSourceSet()))
    {
      offset = indexOf(packetId, sharedMap);

      if(offset != -1)
      {
        matchingSet = sharedMap;
      }
    }

    if((matchingSet != null) && (offset >= 0))
    {
      hasTarget = true;

      int magicMask = matchingSet.primary[offset];
      int targetId = matchingSet.types[offset];
      int packId = -1;

      // Without secondary data the index is -1.
      if(matchingSet.hasSecondary)
      {
        packId = matchingSet.flags[offset];
      }

      state.mode = magicMask;
      state.slot = targetId;
      state.index = packId;
    }

    return hasTarget;
  }

  public final void putTempPacket(int tempId, PUPRawPacket srcPacket)
  {
    try
    {
      tempMap.initialise(tempId, srcPacket);
    }
    catch(Exception ignore){}
  }

  public final boolean fillLookupFallback(ViewState state)
  {
    boolean hasTarget = false;
    int packetId = state.alpha;
    int offset = -1;
    NavigationMap matchingSet = null;

    if((sharedMap.isSourceSet()))
    {
      offset = indexOf(packetId, sharedMap);

      if(offset >= 0)
      {
        matchingSet = sharedMap;
      }
    }

    if(matchingSet == null)
    {
      // HashMap iteration order decides which per-id map wins when several hold the id.
      Iterator itr = mapsById.keySet().iterator();
      NavigationMap navigationSet = null;

      while(itr.hasNext())
      {
        navigationSet = (NavigationMap)mapsById.get(itr.next());
        offset = indexOf(packetId, navigationSet);

        if(offset >= 0)
        {
          matchingSet = navigationSet;

          break;
        }
      }
    }

    if((matchingSet != null) && (offset >= 0))
    {
      hasTarget = true;

      int magicMask = matchingSet.primary[offset];
      int targetId = matchingSet.types[offset];
      int packId = -1;

      if(matchingSet.hasSecondary)
      {
        packId = matchingSet.flags[offset];
      }

      state.mode = magicMask;
      state.slot = targetId;
      state.index = packId;
    }

    return hasTarget;
  }
}
