/*
 * Writes a PayloadPacket's header, optional detail fields and payload into a PacketBuffer and
 * reads them back in the same order. As a Task, it stores one name and value pair in a
 * CredentialStore when executed.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.dispatch.Task;

public final class PacketCodec implements Task {

  private String name;

  private String value;

  private CredentialStore writer;

  public PacketCodec() {
  }

  public PacketCodec(String name, String value, CredentialStore writer) {
    this.name = name;
    this.value = value;
    this.writer = writer;
  }

  /**
   * Returns the write offset after encoding, or 0 when 40 plus the payload length exceeds 25600,
   * as with a 25561-byte payload; the buffer is rewound even then.
   */
  public static int encodePacket(PacketBuffer buf, PayloadPacket payload) {
    int written = 0;
    buf.rewind();
    int size = 40;
    size += payload.payload.length;
    if (size <= 25600L) {
      buf.writeShort(payload.channel);
      buf.writeByte((byte) payload.typeCode);
      buf.writeByte((byte) payload.mode);
      buf.writeShort(payload.payloadLength);
      // Start, end, loop and reverse are present only for modes with details; decodePacket checks
      // the same mode to stay aligned.
      if (PayloadPacket.isModeWithDetails(payload.mode)) {
        buf.writeShort(payload.startOffset);
        buf.writeShort(payload.endOffset);
        buf.writeBoolean(payload.loop);
        buf.writeBoolean(payload.reverse);
      }
      buf.writeBytes(payload.payload, payload.payload.length);
      written = buf.getWriteOffset();
    }
    return written;
  }

  /**
   * Always returns true; the payload array is sized from the header's length field.
   */
  public static boolean decodePacket(PacketBuffer buf, PayloadPacket payload) {
    buf.rewind();
    payload.channel = buf.readShort();
    payload.typeCode = buf.readByte();
    payload.mode = buf.readByte();
    payload.payloadLength = buf.readShort();
    if (PayloadPacket.isModeWithDetails(payload.mode)) {
      payload.startOffset = buf.readShort();
      payload.endOffset = buf.readShort();
      payload.loop = buf.readBoolean();
      payload.reverse = buf.readBoolean();
    }
    byte[] bytes = new byte[payload.payloadLength];
    buf.readBytes(bytes, bytes.length);
    payload.payload = bytes;
    return true;
  }

  @Override
  public final void execute() {
    try {
      writer.setCredentials(name, value);
    }
    catch (OutOfMemoryError ome) {
    }
    catch (Exception ex) {
    }
  }

}
