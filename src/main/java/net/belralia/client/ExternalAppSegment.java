/*
 * Parses an external-app record from a raw packet payload into an id, two flag fields and two
 * optional UTF-8 strings. Through makeRaw, it also cuts one whole record from a stream buffer once
 * all its bytes have arrived. The record is a 7-byte header followed by the name bytes and then
 * the value bytes, and both methods take the two lengths from the same header positions.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ExternalAppSegment extends Segment {

   public int appId;
   private int nameLength;
   private int valueLength;
   public int flags3;
   public String name;
   public String value;

   public ExternalAppSegment(PUPRawPacket packet) {
      super(6);
      ByteBuf buf = null;

      try {
         byte[] rawData = packet.getPayload();
         this.rawData = rawData;
         buf = ObjectPools.obtainByteBuf();
         buf.setData(rawData);
         buf.readBits(7);
         segmentId = buf.readBits(12);
         appId = buf.readBits(3);
         nameLength = buf.readBits(10);
         valueLength = buf.readBits(10);
         flags3 = buf.readBits(8);
         buf.readBits(6);
         // A zero length leaves name null instead of decoding an empty array.
         if(nameLength != 0) {
            byte[] data = new byte[nameLength];
            buf.readBytes(data, nameLength);
            name = Util.decodeUtf8(data);
         } else {
            name = null;
         }

         if(valueLength != 0) {
            byte[] data = new byte[valueLength];
            buf.readBytes(data, valueLength);
            value = Util.decodeUtf8(data);
         }

         allocatePackets(0);
      } catch(ProtocolException e) {
         PupPacket.handleError(e, "ExternalAppSegment.extractFromRaw");
      } catch(OutOfMemoryError e) {
         throw e;
      } finally {
         ObjectPools.releaseByteBuf(buf);
      }

   }

   public static PUPRawPacket makeRaw(int sectionId, int flags, ByteBuf buf, int availableBytes) {
      PUPRawPacket result = null;
      if(availableBytes >= 7) {
         try {
            // The header bits at offsets 22 and 32 are the name and value lengths the constructor
            // reads; lengths 4 and 10 give 4 + 7 + 10 = 21 bytes. If fewer bytes are available,
            // null is returned without calling readBytes.
            int totalSize = buf.peekBits(10, 22) + 7 + buf.peekBits(10, 32);
            if(availableBytes >= totalSize) {
               int id = buf.peekBits(12, 7);
               byte[] payload = new byte[totalSize];
               buf.readBytes(payload, totalSize);
               result = new PUPRawPacket();
               result.setHeader(id, sectionId, flags, payload);
            }
         } catch(ProtocolException e) {
            PupPacket.handleError(e, "ExternalAppSegment.makeRaw");
         }
      }

      return result;
   }
}
