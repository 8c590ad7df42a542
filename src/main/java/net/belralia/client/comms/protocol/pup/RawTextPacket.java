/*
 * Handles a text message made of a 10-byte header and a count of 16-bit ids. makeRaw copies the
 * whole message unparsed into a PUPRawPacket, and the constructor decodes its type, subtype and id
 * list.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class RawTextPacket extends PupPacket {
	private int idCount;
	private int[] strings;

	public RawTextPacket(ByteBuf byteBuf) {
		try {
			this.typeCode = byteBuf.readBits(4);
			this.subType = byteBuf.readBits(3);
			byteBuf.readBits(-13);
			byteBuf.readBits(-13);
			byteBuf.readBits(12);
			byteBuf.readBits(12);
			byteBuf.readBits(2);
			byteBuf.readByte(3);
			byteBuf.readByte(3);
			byteBuf.readByte(3);
			byteBuf.readBits(3);
			byteBuf.readBits(2);
			this.idCount = byteBuf.readBits(7);
			this.strings = new int[this.idCount];
			for (int i = 0; i < this.idCount; ++i) {
				this.strings[i] = byteBuf.readBits(16);
			}
			this.length = 10 + 2 * this.idCount;
		} catch (ProtocolException ex) {
			// handleError always throws, so a failed read escapes the constructor.
			PupPacket.handleError(ex, "RawTextPacket.extract");
		} catch (OutOfMemoryError oom) {
			throw oom;
		}
	}

	public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf byteBuf, int bitsLeft) {
		PUPRawPacket packet = null;
		if (bitsLeft >= 10) {
			try {
				// The 7-bit id count sits at bit 73 of the header. Example: 4 ids give 10 + 8 = 18
				// bytes.
				int msgLen = 10 + 2 * byteBuf.peekBits(7, 73);
				if (bitsLeft >= msgLen) {
					byte[] msgData = new byte[msgLen];
					byteBuf.readBytes(msgData, msgLen);
					packet = new PUPRawPacket();
					packet.setPayload(typeCode, subType, msgData);
				}
			} catch (ProtocolException ex) {
				PupPacket.handleError(ex, "RawTextPacket.makeRaw");
			}
		}
		return packet;
	}
}
