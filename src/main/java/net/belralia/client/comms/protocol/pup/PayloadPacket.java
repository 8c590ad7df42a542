/*
 * Decodes a data payload for a channel in a short form or a long form, chosen by bit 32. create
 * peeks the length, form, extended id and mode, and uses headerSize to work out the header bytes.
 * It builds the packet only when header plus payload bytes are available. The private constructor
 * then reads the same fields in the same order and copies the payload bytes. Modes 0 to 2 add a
 * 20-bit detail block of two 9-bit offsets and two flags.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.CacheCounter;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * getCacheId reports channel.
 */
public final class PayloadPacket extends PupPacket implements CacheCounter {
	public int extendedId;
    public boolean loop;
    public int count;
    public int startOffset;
    public int endOffset;
    public boolean reverse;
    public int mode;
    public int payloadLength;
    public byte[] payload;
    public boolean longForm;

    public PayloadPacket() {
    }

    /**
     * The capacity is kept in channel, which getCacheId returns.
     */
    public PayloadPacket(int capacity) {
        this.channel = capacity;
    }

    private PayloadPacket(ByteBuf byteBuf) {
		try {
			this.typeCode = byteBuf.readBits(4);
			this.payloadLength = byteBuf.readBits(12);
			this.payload = new byte[this.payloadLength];
			this.channel = byteBuf.readBits(16);
			this.longForm = (byteBuf.readBits(1) != 0);
			int readCount = 0;
			if (!this.longForm) {
				this.mode = byteBuf.readBits(4);
				readCount = headerSize(this.longForm, this.mode, 0);
				if (isModeWithDetails(this.mode)) {
					readPayloadDetails(this.mode, byteBuf);
					// Pad bits bring each header to a whole byte. The short form is 37 bits: with
					// details that reaches 57, and 7 pad bits make 8 bytes; without details, 3 pad
					// bits make 5 bytes.
					byteBuf.readBits(7);
				} else {
					byteBuf.readBits(3);
				}
			} else {
				this.extendedId = byteBuf.readBits(7);
				if (this.extendedId == 0) {
					this.count = byteBuf.readBits(7);
					this.mode = byteBuf.readBits(4);
					readCount = headerSize(this.longForm, this.mode, this.extendedId);
					if (isModeWithDetails(this.mode)) {
						readPayloadDetails(this.mode, byteBuf);
						// A long form with extended id 0 reaches 71 bits with details, padded to 9
						// bytes, or 51 bits without, padded by 5 to 7 bytes.
						byteBuf.readBits(1);
					} else {
						byteBuf.readBits(5);
					}
				} else {
					// A nonzero extended id ends the header at 40 bits, which is 5 bytes.
					readCount = headerSize(this.longForm, 0, this.extendedId);
				}
			}
			// length counts header and payload in bytes. Example: a short form with mode 1 and
			// payloadLength 100 gives 108.
			this.length = readCount + this.payloadLength;
			byteBuf.readBytes(this.payload, this.payloadLength);
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PayloadPacket.initialise");
		}
	}

	/**
	 * Returns the header byte count that matches the constructor's reads; subId is the extended id
	 * and only counts in the long form.
	 */
	private static int headerSize(boolean longForm, int mode, int subId) {
		if (!longForm) {
			return isModeWithDetails(mode) ? 8 : 5;
		}
		if (subId == 0) {
			return isModeWithDetails(mode) ? 9 : 7;
		}
		return 5;
	}

	public static PayloadPacket create(ByteBuf byteBuf, int bitsLeft) {
		try {
			if (bitsLeft >= 5) {
				int payloadLength = byteBuf.peekBits(12, 4);
				boolean hasExt = byteBuf.peekBits(1, 32) != 0;
				if (!hasExt) {
					int mode = byteBuf.peekBits(4, 33);
					int headerLen = headerSize(false, mode, 0);
					if (isModeWithDetails(mode)) {
						// payloadLength is never negative, so both branches reduce to requiring
						// headerLen + payloadLength bytes.
						if (bitsLeft >= headerLen) {
							if (bitsLeft < headerLen + payloadLength) {
								return null;
							}
						} else {
							return null;
						}
					} else if (bitsLeft < headerLen + payloadLength) {
						return null;
					}
				} else {
					int fragmentNum = byteBuf.peekBits(7, 33);
					if (fragmentNum == 0) {
						// The mode sits at bits 47 to 50, so 7 bytes must be present before it is
						// peeked.
						if (bitsLeft < 7) {
							return null;
						}
						int mode = byteBuf.peekBits(4, 47);
						int headerLen = headerSize(true, mode, fragmentNum);
						if (isModeWithDetails(mode)) {
							if (bitsLeft >= headerLen) {
								if (bitsLeft < headerLen + payloadLength) {
									return null;
								}
							} else {
								return null;
							}
						} else if (bitsLeft < headerLen + payloadLength) {
							return null;
						}
					} else {
						int headerLen = headerSize(true, 0, fragmentNum);
						if (bitsLeft < headerLen + payloadLength) {
							return null;
						}
					}
				}
				return new PayloadPacket(byteBuf);
			}
			return null;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PayloadPacket.make");
            return null;
		}
	}

	private void readPayloadDetails(int mode, ByteBuf byteBuf) {
		switch (mode) {
			case 0:
			case 1:
			case 2:
				try {
					this.startOffset = byteBuf.readBits(9);
					this.endOffset = byteBuf.readBits(9);
					this.loop = (byteBuf.readBits(1) != 0);
					this.reverse = (byteBuf.readBits(1) != 0);
				} catch (ProtocolException ex) {
					PupPacket.handleError(ex, "PayloadPacket.readPayloadDetails");
				}
		}
	}

	public static boolean isModeWithDetails(int mode) {
		switch (mode) {
			case 0:
			case 1:
			case 2:
				return true;
		}
		return false;
	}

	@Override
	public final byte[] getPayload() {
		return null;
	}

	@Override
	public final int getCacheType() {
		return 0;
	}

	@Override
	public final int getCacheId() {
		return this.channel;
	}
}
