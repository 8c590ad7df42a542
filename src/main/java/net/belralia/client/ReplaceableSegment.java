/*
 * Parses a fixed 5-byte record from a raw packet and keeps only its 12-bit id. makeRaw copies
 * exactly those 5 bytes from a stream buffer when at least that many are available and otherwise
 * returns null.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ReplaceableSegment extends Segment {

   public ReplaceableSegment(PUPRawPacket packet) {
      super(7);
      ByteBuf buf = null;

      try {
         byte[] rawData = packet.getPayload();
         this.rawData = rawData;
         buf = ObjectPools.obtainByteBuf();
         buf.setData(rawData);
         // The 7 + 12 + 12 + 3 + 6 bits read here total 40, which is why makeRaw cuts exactly 5
         // bytes.
         buf.readBits(7);
         segmentId = buf.readBits(12);
         buf.readBits(12);
         buf.readBits(3);
         buf.readBits(6);
         allocatePackets(0);
      } catch(ProtocolException e) {
         PupPacket.handleError(e, "ReplaceableSegment.extractFromRaw");
      } catch(OutOfMemoryError e) {
         throw e;
      } finally {
         // The finally block hands the pooled buffer back whether parsing succeeds or fails.
         ObjectPools.releaseByteBuf(buf);
      }

   }

   public static PUPRawPacket makeRaw(int sectionId, int flags, ByteBuf buf, int availableBytes) {
      PUPRawPacket result = null;
      if(availableBytes >= 5) {
         try {
            int id = buf.peekBits(12, 7);
            byte[] payload = new byte[5];
            buf.readBytes(payload, 5);
            result = new PUPRawPacket();
            result.setHeader(id, sectionId, flags, payload);
         } catch(ProtocolException e) {
            PupPacket.handleError(e, "ReplaceableSegment.makeRaw");
         }
      }

      return result;
   }
}
