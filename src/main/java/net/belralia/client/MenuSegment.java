/*
 * Parses a menu record from a raw packet payload: id, repeat count, width, height and a list of
 * 4-bit item sizes whose sum goes to allocatePackets. makeRaw cuts one complete record from a
 * stream buffer, using the item count in its header to find the length.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class MenuSegment extends Segment {

   public int width;
   public int height;
   public int itemCount;
   public int[] itemSizes;
   public int selectedItem;

   public MenuSegment(PUPRawPacket rawPacket) {
      super(2);

      int total = 0;
      ByteBuf buf = null;

      try {
         rawData = rawPacket.getPayload();
         buf = ObjectPools.obtainByteBuf();
         buf.setData(rawData);
         buf.readBits(7);
         segmentId = buf.readBits(16);
         repeatCount = buf.readBits(12);
         width = buf.readBits(12);
         height = buf.readBits(12);
         itemCount = buf.readBits(8);
         itemSizes = new int[itemCount];

         // Each size is 4 bits, so it runs from 0 to 15; with at most 255 items the total stays at
         // or below 3825.
         for(int i = 0; i < itemCount; ++i) {
            int sz = buf.readBits(4);
            itemSizes[i] = sz;
            total += sz;
         }

         allocatePackets(total);
      } catch(ProtocolException e) {
         PupPacket.handleError(e, "MenuSegment.extractFromRaw");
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
            // The header is 67 bits, then 4 bits per item; adding 7 before the shift rounds up to
            // whole bytes, since the shift binds after both additions. Three items give (12 + 67 +
            // 7) >> 3 = 10 bytes.
            int packetSize = buf.peekBits(8, 59) * 4 + 67 + 7 >> 3;
            if(availableBytes >= packetSize) {
               int id = buf.peekBits(16, 7);
               byte[] payload = new byte[packetSize];
               buf.readBytes(payload, packetSize);
               result = new PUPRawPacket();
               result.setHeader(id, sectionId, flags, payload);
            }
         } catch(ProtocolException e) {
            PupPacket.handleError(e, "MenuSegment.makeRaw");
         }
      }

      return result;
   }
}
