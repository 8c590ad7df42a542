/*
 * Parses one native-screen packet in two steps. makeRawPacket peeks at the header still in the
 * incoming buffer to learn the packet's full size, and copies it out only once all of it has
 * arrived. The constructor then decodes that payload into the id, the kind, four texts and the
 * number of child packets to reserve. A parse error is handed to PupPacket.handleError instead of
 * being thrown, leaving the remaining fields unset, and the pooled ByteBuf is always returned.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Type-3 segment that opens a native screen of the given kind (0 form, 1 upload, 2 audio playback,
 * 3 voice upload, 4 address book upload). Its children are the packets that follow it, such as
 * the form's text entry fields.
 */
public final class NativeScreenSegment extends Segment {

   public int kind;
   public String title;
   public String description;
   public String url;
   public String subtitle;

   /**
    * The 64-bit (8-byte) header holds 7 skipped bits, a 12-bit id, 3-bit kind, 9-bit child count,
    * four 8-bit lengths and 1 padding bit. The title, description, url and subtitle bytes follow.
    */
   public NativeScreenSegment(PUPRawPacket packet) {
      super(3);
      ByteBuf buf = null;

      try {
         rawData = packet.getPayload();
         buf = ObjectPools.obtainByteBuf();
         buf.setData(rawData);
         // These 7 bits put the id at bit 7, where makeRawPacket peeks for it.
         buf.readBits(7);
         segmentId = buf.readBits(12);
         kind = buf.readBits(3);
         int children = buf.readBits(9);
         int[] lengths = new int[4];
         for(int i = 0; i < 4; ++i) {
            lengths[i] = buf.readBits(8);
         }
         buf.readBits(1);
         String[] texts = new String[4];
         // A zero length gives an empty string.
         for(int i = 0; i < 4; ++i) {
            byte[] data = new byte[lengths[i]];
            buf.readBytes(data, lengths[i]);
            texts[i] = lengths[i] != 0 ? Util.decodeUtf8(data) : "";
         }
         title = texts[0];
         description = texts[1];
         url = texts[2];
         subtitle = texts[3];
         // children is at most 511, the largest 9-bit value.
         allocatePackets(children);
      } catch(ProtocolException e) {
         PupPacket.handleError(e, "NativeScreenSegment.extractFromRaw");
      } catch(OutOfMemoryError e) {
         throw e;
      } finally {
         ObjectPools.releaseByteBuf(buf);
      }

   }

   public static PUPRawPacket makeRawPacket(int sectionId, int flags, ByteBuf buf, int availableBytes) {
      PUPRawPacket result = null;
      // 8 bytes is the header alone.
      if(availableBytes >= 8) {
         try {
            // The lengths are peeked at bits 31, 39, 47 and 55.
            int totalSize = 8 + buf.peekBits(8, 31) + buf.peekBits(8, 39) + buf.peekBits(8, 47) + buf.peekBits(8, 55);
            // When the packet is incomplete, null is returned without calling readBytes, so a
            // later call with more bytes can try again.
            if(availableBytes >= totalSize) {
               int id = buf.peekBits(12, 7);
               byte[] payload = new byte[totalSize];
               buf.readBytes(payload, totalSize);
               result = new PUPRawPacket();
               result.setHeader(id, sectionId, flags, payload);
            }
         } catch(ProtocolException e) {
            PupPacket.handleError(e, "NativeScreenSegment.makeRawPacket");
         }
      }

      return result;
   }
}
