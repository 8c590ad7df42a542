/*
 * Parses a scroll bar record from a raw packet: the id, a direction bit and a flags value, with
 * the last 7 bits passed to allocatePackets. makeRaw copies a fixed 9 bytes from a stream buffer
 * when that many are available and otherwise returns null.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ScrollBar extends Segment {

   private boolean vertical;

   public ScrollBar(PUPRawPacket packet) {
      super(5);
      ByteBuf buf = null;

      try {
         byte[] rawData = packet.getPayload();
         this.rawData = rawData;
         buf = ObjectPools.obtainByteBuf();
         buf.setData(rawData);
         buf.readBits(7);
         segmentId = buf.readBits(12);
         // The direction bit sets the field order. When it is set, a 12-bit field comes before
         // 7-bit flags; when it is clear, a 7-bit field comes before 12-bit flags, so flags spans
         // 0 to 127 or 0 to 4095.
         vertical = buf.readBits(1) == 1;
         if(vertical) {
            buf.readBits(12);
            flags = buf.readBits(7);
         } else {
            buf.readBits(7);
            flags = buf.readBits(12);
         }

         buf.readBits(-13);
         buf.readBits(12);
         allocatePackets(buf.readBits(7));
      } catch(ProtocolException e) {
         PupPacket.handleError(e, "ScrollBar.extractFromRaw");
      } catch(OutOfMemoryError e) {
         throw e;
      } finally {
         ObjectPools.releaseByteBuf(buf);
      }

   }

   public static PUPRawPacket makeRaw(int sectionId, int flags, ByteBuf buf, int availableBytes) {
      PUPRawPacket result = null;
      if(availableBytes >= 9) {
         try {
            int id = buf.peekBits(12, 7);
            byte[] payload = new byte[9];
            buf.readBytes(payload, 9);
            result = new PUPRawPacket();
            result.setHeader(id, sectionId, flags, payload);
         } catch(ProtocolException e) {
            PupPacket.handleError(e, "ScrollBar.makeRaw");
         }
      }

      return result;
   }
}
