/*
 * Dispatches the next message in a ByteBuf to the matching decoder, chosen by its leading 4-bit
 * sort code. PupPacket also defines the fields every decoded packet carries. make returns null
 * when no decoder accepts the available bytes, and on success aligns the buffer to the next byte.
 * handleError converts selected failure codes into one code.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public abstract class PupPacket {
	public int channel = -1;
	public int typeCode = -1;
	public int subType = -1;
	public int length = 0;

	public static PupPacket make(ByteBuf byteBuf) {
		int bitsLeft = byteBuf.available();
		if (bitsLeft == 0) {
			return null;
		}
		try {
			int sortInt = byteBuf.peekBits(4, 0);
			PupPacket packet = null;
			if (sortInt == 15) {
				// Sort 15 first tries a component-end message, which returns null only when fewer
				// than 3 bytes remain.
				packet = PupUnmarshaller.unmarshalComponentEnd(byteBuf);
			}
			if (packet == null) {
				boolean isRaw = false;
				switch (sortInt) {
				case 15:
				case 8:
				case 7:
				case 6:
				case 3:
					isRaw = true;
				}
				if (isRaw || sortInt == 1) {
					PUPRawPacket rawPacket = PUPRawPacket.make(byteBuf, bitsLeft);
					if (rawPacket != null) {
						packet = rawPacket;
						packet.length = rawPacket.getPayload().length;
					}
				}
			}
			// dispatch by sort only while no packet has been built yet
			switch (packet == null ? sortInt : 15) {
			case 0: {
				packet = PayloadPacket.create(byteBuf, bitsLeft);
				break;
			}
			case 2: {
				packet = DictionaryPacket.create(byteBuf, bitsLeft);
				break;
			}
			case 5: {
				packet = PupUnmarshaller.unmarshalControlInstruction(byteBuf);
				break;
			}
			case 10: {
				packet = PupUnmarshaller.unmarshalResetCommand(byteBuf);
				break;
			}
			case 9: {
				packet = PupUnmarshaller.unmarshalLoginReply(byteBuf);
				break;
			}
			case 11: {
				packet = PupUnmarshaller.unmarshalImpressionPush(byteBuf);
				break;
			}
			case 14: {
				packet = PupUnmarshaller.unmarshalStatsQuery(byteBuf);
				break;
			}
			case 4: {
				packet = Backstack.create(byteBuf, bitsLeft);
				break;
			}
			case 12: {
				packet = AdvertPlaylistPacket.create(byteBuf, bitsLeft);
				break;
			}
			}
			if (packet != null) {
				byteBuf.alignToByte();
			}
			return packet;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "PUPPacket.make");
            return null;
        }
	}

	public byte[] getPayload() {
		return null;
	}

	/**
	 * Always throws. Codes -2 to -5 become -48, with the location and the original code in the
	 * message. Any other code, including an already converted -48, is rethrown unchanged.
	 */
	public static void handleError(ProtocolException ex, String where) {
		switch (ex.getCode()) {
			case -2:
			case -3:
			case -4:
			case -5: {
				throw new ProtocolException(-48, where + ". Error code : " + ex.getCode());
			}
		}
		throw ex;
	}
}
