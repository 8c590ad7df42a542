/*
 * Decodes a text-entry field description: input flags, a maximum length, an input type, and
 * optional initial text and hint strings whose byte lengths sit in the fixed header. create builds
 * the packet without first checking the available bytes.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class TextEntryFieldPacket extends PupPacket {
	public String hint;
	public String text;
	public boolean caps;
	public int inputType;
	public int maxLength;
	public boolean editable;
	public boolean multiline;
	public boolean masked;

	private TextEntryFieldPacket(ByteBuf byteBuf) {
		try {
			this.typeCode = byteBuf.readBits(4);
			this.subType = byteBuf.readBits(3);
			this.masked = (byteBuf.readBits(1) == 1);
			this.multiline = (byteBuf.readBits(1) == 1);
			this.editable = (byteBuf.readBits(1) == 1);
			this.maxLength = byteBuf.readBits(16);
			int textLen = byteBuf.readBits(8);
			int hintLen = byteBuf.readBits(16);
			this.inputType = byteBuf.readBits(4);
			this.caps = (byteBuf.readBits(1) == 1);
			byteBuf.readBits(1);
			if (textLen > 0) {
				byte[] bytes = new byte[textLen];
				byteBuf.readBytes(bytes, textLen);
				// Decoded with the platform default charset; a zero length leaves text null, and
				// the same holds for hint.
				this.text = new String(bytes);
			} else {
				this.text = null;
			}
			if (hintLen > 0) {
				byte[] bytes = new byte[hintLen];
				byteBuf.readBytes(bytes, hintLen);
				this.hint = new String(bytes);
			} else {
				this.hint = null;
			}
			// The fixed header is 56 bits, or 7 bytes. Example: a text of 5 bytes and a hint of 10
			// give a length of 22.
			textLen += 7;
			this.length = textLen + hintLen;
		} catch (ProtocolException ex) {
			PupPacket.handleError(ex, "TextEntryFieldPacket.privateCtor");
		} catch (OutOfMemoryError oom) {
            throw oom;
        }
	}

	public static TextEntryFieldPacket create(ByteBuf byteBuf) {
		return new TextEntryFieldPacket(byteBuf);
	}
}
