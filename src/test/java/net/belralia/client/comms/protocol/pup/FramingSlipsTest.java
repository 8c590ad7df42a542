/*
 * Checks PupUnmarshaller framing and packet parsing against byte streams built bit by bit with
 * BitWriter. Each case writes a packet's fields in order with explicit bit widths, then checks the
 * byte length a parser reports, or how the stream stages bytes across writes. In the streaming
 * cases, bytes go in through write, fetch reports whether the buffer holds data, PupPacket.make
 * parses from getBuffer, and consume drops the parsed length. The pools are reset before every
 * case, so no case sees objects left by another.
 */
package net.belralia.client.comms.protocol.pup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.belralia.client.caching.ObjectPools;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

import org.junit.Before;
import org.junit.Test;

public class FramingSlipsTest {

    @Before
    public void pools() {
        ObjectPools.initPools();
    }

    @Test
    public void ringRefusesTheWriteThatWouldFillItAndKeepsWhatItHolds() {
        // The ring holds 8 bytes, but 7 is the most it accepts. After the refused write with code
        // -5, fetch still succeeds and all 7 earlier bytes remain readable.
        PupUnmarshaller stream = new PupUnmarshaller(8, 8);
        stream.write(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, 7);
        try {
            stream.write(new byte[] { 8 }, 1);
            fail();
        } catch (ProtocolException e) {
            assertEquals(-5, e.getCode());
        }
        assertTrue(stream.fetch());
        assertEquals(7, stream.getBuffer().available());
    }

    @Test
    public void packetLongerThanHalfTheStagingBufferCompletes() {
        // dictionary 2: id 9, offset 0, five entries = 14 bytes, staged in 16
        BitWriter w = new BitWriter();
        // The header is 4 + 12 + 8 + 8 = 32 bits, or 4 bytes, and five 16-bit entries add 10
        // bytes, giving 14. That is more than half of the 16-byte staging size passed below.
        w.writeBits(2, 4); w.writeBits(9, 12); w.writeBits(0, 8); w.writeBits(5, 8);
        for (int i = 1; i <= 5; i++) {
            w.writeBits(i * 100, 16);
        }
        byte[] bytes = w.toByteArray();
        PupUnmarshaller stream = new PupUnmarshaller(64, 16);
        DictionaryPacket got = null;
        // Feeds the 14 bytes as chunks of 5, 5 and 4, trying to parse after each write. A null
        // from make leaves the bytes unconsumed until more arrive.
        for (int pos = 0; pos < bytes.length; pos += 5) {
            int n = Math.min(5, bytes.length - pos);
            byte[] chunk = new byte[n];
            System.arraycopy(bytes, pos, chunk, 0, n);
            stream.write(chunk, n);
            if (stream.fetch()) {
                PupPacket p = PupPacket.make(stream.getBuffer());
                if (p != null) {
                    stream.consume(p.length);
                    got = (DictionaryPacket) p;
                }
            }
        }
        assertNotNull(got);
        assertArrayEquals(new int[] { 100, 200, 300, 400, 500 }, got.entries);
    }

    @Test
    public void rawTextPacketReadsOnlyTheBytesMakeRawCopies() {
        BitWriter w = new BitWriter();
        w.writeBits(3, 4); w.writeBits(5, 3);
        // Fields of 4 + 3 + 3×22 + 7 + 2×16 bits total 112 bits, exactly 14 bytes; the 0xA5 byte
        // after them is outside the packet.
        w.writeBits(0, 22); w.writeBits(0, 22); w.writeBits(0, 22);
        w.writeBits(2, 7); w.writeBits(0x1234, 16); w.writeBits(0xABCD, 16);
        w.writeBits(0xA5, 8);
        byte[] bytes = w.toByteArray();

        // makeRaw is handed all 15 bytes but copies a 14-byte payload. The constructor below must
        // likewise stop at 14 bytes, so the next byte read is 0xA5.
        assertEquals(14, RawTextPacket.makeRaw(3, 5, new ByteBuf(bytes), bytes.length).getPayload().length);
        ByteBuf in = new ByteBuf(bytes);
        RawTextPacket text = new RawTextPacket(in);
        in.alignToByte();
        assertEquals(14, text.length);
        assertEquals(0xA5, in.readBits(8));
    }

    @Test
    public void loginReplyOfAnyCodeCountsItsNameInItsLength() {
        // code 1, name "ok"
        BitWriter w = new BitWriter();
        // Fields of 4 + 4 + 8 + 64 + 40 + 8 bits make 128 bits (16 bytes), and the two name bytes
        // bring the expected length to 18.
        w.writeBits(9, 4); w.writeBits(1, 4); w.writeBits(0, 8); w.writeLong(0L);
        w.writeBits(0, 40); w.writeBits(2, 8); w.writeBytes("ok".getBytes(), 2);
        assertEquals(18, PupPacket.make(new ByteBuf(w.toByteArray())).length);
    }

    @Test
    public void imageRunWithMoreEscapesThanDeclaredDecodesWithinItsSize() {
        // four entries, one escape declared, two sent
        BitWriter w = new BitWriter();
        // The header is 4 + 3 + 26 + 7 + 7 + 1 = 48 bits (6 bytes), followed by 8 raw bytes. The
        // decoded image sequence must report 12.
        w.writeBits(3, 4); w.writeBits(0, 3); w.writeBits(0, 26); w.writeBits(4, 7); w.writeBits(1, 7); w.writeBits(1, 1);
        w.writeBytes(new byte[] { -1, 0, 1, -1, 0, 2, 5, 6 }, 8);
        PUPRawPacket raw = (PUPRawPacket) PupPacket.make(new ByteBuf(w.toByteArray()));
        assertEquals(12, ((PUPImgSeqPacket) raw.decode()).length);
    }

    @Test
    public void bitWriterKeepsOnlyTheLowBitsOfEachValue() {
        BitWriter w = new BitWriter();
        w.writeBits(0, 1);
        // Only the low three bits of 0xF (111) are written. Bits go most significant first: 0 111
        // 0000 | 0000 1000 | 0001 plus padding gives 0x70, 0x08, 0x10. The unaligned 0x81 byte is
        // split across the last two bytes.
        w.writeBits(0xF, 3);
        w.writeBits(0, 4);
        w.writeBits(0, 4);
        w.writeBytes(new byte[] { (byte) 0x81 }, 1);
        assertArrayEquals(new byte[] { 0x70, 0x08, 0x10 }, w.toByteArray());
    }
}
