/*
 * Base for segments that carry up to three raw packets and a type code fixed at construction,
 * exposing the segment id as the cache id; lastOffset starts at -1.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheCounter;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class PacketSegment implements CacheCounter {
   public int segmentId;
   public int flags;
   public PUPRawPacket primaryPacket;
   public PUPRawPacket extraPacket;
   public PUPRawPacket trailerPacket;
   public int segmentType;
   public int lastOffset;

   public PacketSegment(int type) {
      this.segmentType = type;
      lastOffset = -1;
   }

   /**
    * The reported cache id is the segment id itself.
    */
   @Override
   public final int getCacheId() {
      return segmentId;
   }
}
