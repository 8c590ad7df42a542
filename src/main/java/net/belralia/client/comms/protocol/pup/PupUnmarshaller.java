/*
 * Buffers incoming bytes and decodes the fixed-layout control messages. For instance use, write
 * appends bytes to a ring, and fetch copies the unread bytes into rawBytes and resets the ByteBuf
 * over them. A decoder such as PupPacket.make then reads from getBuffer, and consume(length)
 * advances the ring past the decoded message. The static unmarshallers are synchronized on the
 * class; each takes a pooled PUPCommsPacket, checks that the message's byte size is available and
 * reads its bit fields, and recycle returns a packet to the pool.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Util;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class PupUnmarshaller {
	private ByteRingBuffer ring;
	private byte[] rawBytes;
	/**
	 * Holds the byte count copied by the last fetch; it is passed back to the ring read as a guard
	 * and cleared by consume and reset.
	 */
	private int pending;
    private ByteBuf byteBuf;

	public PupUnmarshaller() {
    }

	/**
	 * The no-argument constructor leaves the ring and buffers null, so only this constructor
	 * supports write, fetch, consume and reset.
	 */
	public PupUnmarshaller(int bufferSize, int readBufferSize) {
		ring = new ByteRingBuffer(bufferSize);
		rawBytes = new byte[readBufferSize];
		this.byteBuf = new ByteBuf(rawBytes);
	}

	public static synchronized PUPCommsPacket unmarshalResetCommand(ByteBuf byteBuf) {
		try {
			if (byteBuf.available() > 0) {
				PUPCommsPacket packet = ObjectPools.obtainCommsPacket();
				packet.typeCode = byteBuf.readBits(4);
				packet.length = 1;
				// The message is one byte: a 4-bit type, an urgent flag that is set when its bit
				// is 0, and a 3-bit channel.
				packet.urgent = byteBuf.readBits(1) == 0;
				packet.channelId = byteBuf.readBits(3);
				return packet;
			}
			return null;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPUnMarshaller.unmarshalResetCommand");
            return null;
		}
	}

	public static synchronized void recycle(PUPCommsPacket packet) {
		ObjectPools.releaseCommsPacket(packet);
	}

	public static synchronized PUPCommsPacket unmarshalControlInstruction(ByteBuf byteBuf) {
		try {
			int bitsLeft = byteBuf.available();
			// The 3-bit message type after the type code selects the layout and byte length: types
			// 1 and 2 take 1 byte, 0 takes 2, 4 takes 4 and 3 takes 5. Any other value raises -12,
			// which handleError rethrows unchanged.
			switch (byteBuf.peekBits(3, 4)) {
			case 1: {
				if (bitsLeft > 0) {
					PUPCommsPacket packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.messageType = byteBuf.readBits(3);
					byteBuf.readBits(1);
					packet.length = 1;
					return packet;
				}
				return null;
			}
			case 2: {
				if (bitsLeft > 0) {
					PUPCommsPacket packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.messageType = byteBuf.readBits(3);
					byteBuf.readBits(1);
					packet.length = 1;
					return packet;
				}
				return null;
			}
			case 0: {
				if (bitsLeft >= 2) {
					PUPCommsPacket packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.messageType = byteBuf.readBits(3);
					packet.length = 2;
					packet.channelId = byteBuf.readBits(9);
					return packet;
				}
				return null;
			}
			case 4: {
				if (bitsLeft >= 4) {
					PUPCommsPacket packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.messageType = byteBuf.readBits(3);
					byteBuf.readBits(1);
					packet.length = 4;
					// The second byte holds the urgent, compressed and encrypted flags and 5 spare
					// bits; the 16-bit channel fills the last two bytes.
					packet.urgent = byteBuf.readBits(1) == 1;
					packet.compressed = byteBuf.readBits(1) == 1;
					packet.encrypted = byteBuf.readBits(1) == 1;
					byteBuf.readBits(5);
					packet.channelId = byteBuf.readBits(16);
					return packet;
				}
				return null;
			}
			case 3: {
				if (bitsLeft >= 5) {
					PUPCommsPacket packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.messageType = byteBuf.readBits(3);
					byteBuf.readBits(1);
					packet.length = 5;
					packet.channelId = byteBuf.readBits(32);
					return packet;
				}
				return null;
			}
			default: {
				throw new ProtocolException(-12);
			}
			}
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPUnMarshaller.unmarshalControlInstruction");
            return null;
		}
	}

	/**
	 * The fixed part is 16 bytes. The 8-bit name length at bit 120 (byte 15) is added to the
	 * required size, since the name bytes follow whatever the code.
	 */
	public static synchronized PUPCommsPacket unmarshalLoginReply(ByteBuf byteBuf) {
		try {
			PUPCommsPacket packet = null;
			int bitsLeft = byteBuf.available();
			if (bitsLeft >= 16) {
				int nameLength = byteBuf.peekBits(8, 120);
				int length = 16 + nameLength;
				if (bitsLeft >= length) {
					packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.length = length;
					packet.channelId = byteBuf.readBits(4);
					packet.sourceId = byteBuf.readBits(4);
					byteBuf.readBits(4);
					byte[] b = new byte[8];
					byteBuf.readBytes(b, 8);
					long val = 0;
					// Assembles the 8 bytes big-endian, and masking with 0xFF stops negative bytes
					// from sign-extending. Example: six zero bytes followed by 0x01 0x02 give 258.
					for (int i = 0; i < b.length; ++i) {
						val <<= 8;
						val |= b[i] & 0xFF;
					}
					packet.timestamp = val;
					packet.fragmentIndex = byteBuf.readBits(16);
					packet.status = (byte) byteBuf.readBits(8);
					packet.priority = (short) byteBuf.readBits(16);
					// fragmentCount holds the name length, and that many UTF-8 bytes follow.
					packet.fragmentCount = byteBuf.readBits(8);
					// A zero name length leaves arguments unset here.
					if (packet.fragmentCount > 0) {
						byte[] nameData = new byte[packet.fragmentCount];
						byteBuf.readBytes(nameData, packet.fragmentCount);
						packet.arguments = new String[] { Util.decodeUtf8(nameData) };
					}
				}
			}
			return packet;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPUnMarshaller.unmarshalLoginReply");
            return null;
		}
	}

	public static synchronized PUPCommsPacket unmarshalImpressionPush(ByteBuf byteBuf) {
		try {
			PUPCommsPacket packet = null;
			int bitsLeft = byteBuf.available();
			if (bitsLeft >= 3) {
				// The 3-byte header is a 4-bit type, a 12-bit channel and an 8-bit text length at
				// bit 16, which sourceId keeps. Example: a length of 5 needs 8 bytes.
				int length = 3 + byteBuf.peekBits(8, 16);
				if (bitsLeft >= length) {
					packet = ObjectPools.obtainCommsPacket();
					packet.typeCode = byteBuf.readBits(4);
					packet.length = length;
					packet.channelId = byteBuf.readBits(12);
					packet.sourceId = byteBuf.readBits(8);
					if (packet.sourceId > 0) {
						byte[] localData = new byte[packet.sourceId];
						byteBuf.readBytes(localData, packet.sourceId);
						packet.arguments = new String[] { Util.decodeUtf8(localData) };
					}
				}
			}
			return packet;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPUnMarshaller.unmarshalImpressionPush");
            return null;
		}
	}

	public static synchronized PUPCommsPacket unmarshalComponentEnd(ByteBuf byteBuf) {
		try {
			PUPCommsPacket packet = null;
			int bitsLeft = byteBuf.available();
			if (bitsLeft >= 3) {
				packet = ObjectPools.obtainCommsPacket();
				packet.typeCode = byteBuf.readBits(4);
				// The message is 3 bytes: a 4-bit type, a 3-bit channel, a 12-bit source and a
				// 5-bit fragment count.
				packet.length = 3;
				packet.channelId = byteBuf.readBits(3);
				packet.sourceId = byteBuf.readBits(12);
				packet.fragmentCount = byteBuf.readBits(5);
			}
			return packet;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPUnMarshaller.unmarshalComponentEnd");
            return null;
		}
	}

	public static synchronized PUPCommsPacket unmarshalStatsQuery(ByteBuf byteBuf) {
		try {
            PUPCommsPacket packet = null;
			int bitsLeft = byteBuf.available();
			if (bitsLeft >= 2) {
				packet = ObjectPools.obtainCommsPacket();
				packet.typeCode = byteBuf.readBits(4);
				// Only 11 bits are read; PupPacket.make then aligns the buffer to the byte
				// boundary, which matches the 2-byte length.
				packet.length = 2;
				packet.channelId = byteBuf.readBits(7);
			}
			return packet;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPUnMarshaller.unmarshalStatsQuery");
            return null;
        }
	}

	public final ByteBuf getBuffer() {
        return this.byteBuf;
    }

    /**
     * Moves the ring's read position past len bytes and clears pending, so the next fetch starts
     * at the following message.
     */
    public final void consume(int len) {
		ring.advance(len);
		pending = 0;
	}

	public final void write(byte[] sourceData, int len) {
		ring.write(sourceData, len);
	}

	/**
	 * The ring read leaves its read position unchanged, so repeated fetches without consume copy
	 * the same bytes from index 0. If the previous fetch filled rawBytes, the next one throws -6.
	 * Returns false when the ring is empty.
	 */
	public final boolean fetch() {
		pending = ring.read(rawBytes, pending);
		if (pending != 0) {
			byteBuf.reset(pending);
			return true;
		}
		return false;
	}

	public final void reset() {
		pending = 0;
		ring.clear();
	}
}
