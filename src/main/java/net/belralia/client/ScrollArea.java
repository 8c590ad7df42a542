/*
 * Parses one scrolling-list packet in the same two steps as NativeScreenSegment. makeRawPacket
 * sizes the packet from its record count and copies it out once all of it has arrived. The
 * constructor decodes the id and passes the records to Util.readPageRecords. The segment has no
 * child packets; parse errors go to PupPacket.handleError, and the pooled ByteBuf is always
 * released.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Type-4 segment listing the rows of a scrolling list, as page records of six ints each: [1] the
 * child segment id and [4] its visibility. firstVisibleRow is kept for the view.
 */
public final class ScrollArea extends Segment {

   public int[] entries;
   public int firstVisibleRow;

   /**
    * 7 skipped bits, a 12-bit id and a 7-bit count, then count 44-bit records.
    */
   public ScrollArea(PUPRawPacket packet) {
      super(4);
      ByteBuf buf = null;

      try {
         rawData = packet.getPayload();
         buf = ObjectPools.obtainByteBuf();
         buf.setData(rawData);
         // The header is 7 + 12 + 7 = 26 bits, which makeRawPacket adds to the record bits.
         buf.readBits(7);
         segmentId = buf.readBits(12);
         entries = Util.readPageRecords(buf.readBits(7), buf);
         firstVisibleRow = 0;
         allocatePackets(0);
      } catch(ProtocolException e) {
         PupPacket.handleError(e, "ScrollArea.extractFromRaw");
      } catch(OutOfMemoryError e) {
         throw e;
      } finally {
         ObjectPools.releaseByteBuf(buf);
      }

   }

   public static PUPRawPacket makeRawPacket(int sectionId, int flags, ByteBuf buf, int availableBytes) {
      PUPRawPacket result = null;
      // 4 bytes is the header with no records: (26+7)>>3.
      if(availableBytes >= 4) {
         try {
            // The count sits at bit 19. Two records: (26+88+7)>>3 = 15 bytes.
            int packetSize = 26 + 44 * buf.peekBits(7, 19) + 7 >> 3;
            if(availableBytes >= packetSize) {
               int id = buf.peekBits(12, 7);
               byte[] payload = new byte[packetSize];
               buf.readBytes(payload, packetSize);
               result = new PUPRawPacket();
               result.setHeader(id, sectionId, flags, payload);
            }
         } catch(ProtocolException e) {
            PupPacket.handleError(e, "ScrollArea.makeRawPacket");
         }
      }

      return result;
   }
}
