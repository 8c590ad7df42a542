/*
 * Sits between a transport controller, an outgoing Transmitter and a CommsListener. Static
 * encoders pack requests into bit-packed byte arrays. Incoming bytes arrive through receiveBytes,
 * which first strips an HTTP header, or through deliverBytes; both feed a PupUnmarshaller that
 * splits the bytes into PupPacket objects, which are then dispatched by type to a PacketRouter or
 * the listener. connect must run first: it resets both, allocates the timing ring, creates the
 * controller by reflection and a new Transmitter, and sets the state to active. A volatile state
 * field gates dispatch, and timing pairs recorded from received packets are later drained by
 * flushTimings and sent.
 */
package net.belralia.client.comms;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import net.belralia.client.Util;
import net.belralia.client.NetConfig;
import net.belralia.client.RuntimeStats;
import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.client.comms.protocol.pup.PupUnmarshaller;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ProtocolException;

/**
 * Coordinates packet encoding and decoding between the transport
 * controller, the packet router and the comms listener.
 */

public final class CommsSys {
    /**
     * True once the blank line ending the HTTP header has been seen; until then receiveBytes
     * buffers input in headerBuffer instead of parsing packets. Only resetHeader sets it back to
     * false.
     */
    private boolean headerParsed;
    private Transmitter sender;
    private PacketRouter packetHandler;
    private PupUnmarshaller packetStream;
    /**
     * Ring of (id, elapsed ms) pairs, so its length is twice NetConfig.timingRingPairs; written by
     * recordTiming and drained by flushTimings. Null until connect allocates it.
     */
    private int[] timingRing;
    /**
     * Next write position in timingRing; always even, because each recordTiming call advances it
     * by two.
     */
    private int ringIndex;
    /**
     * Accumulates bytes until the header end is found, then is set to null, so resetHeader must
     * create it again before another header phase.
     */
    private ByteArrayOutputStream headerBuffer;
    private CommsListener listener;
    private CommsController connection;
    /**
     * Scratch array for flushTimings, sized like timingRing so a full ring always fits.
     */
    private int[] sendBuffer;
    private String host;
    private int port;
    /**
     * Holds one of the four STATE_ constants. Volatile because markReady, markActive, flushQueue
     * and isStopped read or write it without holding the lock.
     */
    private volatile int state;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_CLOSED = 3;
    private int priority;
    /**
     * Set by connect; elapsed times in the ring and in flushTimings are measured from it.
     */
    private long startTime;
    private int altPort;
    /**
     * Name of the CommsController implementation that connect instantiates by reflection through a
     * no-argument constructor.
     */
    private String className;

    public CommsSys() {
    }

    /**
     * Leaves the object idle: no controller or sender exists until connect is called. The
     * unmarshaller is sized from NetConfig's receive and staging buffer sizes.
     */
    public CommsSys(String host, int port, int altPort,
            int priority, String className, CommsListener listener) {
        this.host = host;
        this.port = port;
        this.altPort = altPort;
        this.priority = priority;
        this.className = className;
        this.listener = listener;
        System.currentTimeMillis();
        this.state = STATE_IDLE;
        packetHandler = new PacketRouter(this);
        this.packetStream =
                new PupUnmarshaller(NetConfig.receiveBufferSize,
                            NetConfig.stagingBufferSize);
    }

    /**
     * Packs a leading 4-bit value 11, a 3-bit zero, a 9-bit code, a 32-bit value and an 8-bit
     * count, then two ints per point taken at stride intervals. With count 0, points may be null.
     * Example: count 2 with stride 2 writes points[0] through points[3]. Like the other static
     * synchronized encoders, it locks the class, so no two of them run at once.
     */
    public static synchronized byte[] encodeMapPoints(int code,
            int value, int count, int[] points, int stride)
            throws ProtocolException {
        // Validate point array
        if (count > 0) {
            if (points == null) {
                throw new ProtocolException(-229);
            }
            // Verify array bounds for count points at stride intervals
            if (points.length < (count * stride)) {
                throw new ProtocolException(-229);
            }
        }
        BitWriter out = BitWriter.obtain();
                out.writeBits(11, 4);
                out.writeBits(0, 3);
                out.writeBits(code, 9);
                out.writeInt(value);
                out.writeBits(count, 8);
        if (points != null) {
                    // u advances by stride but only u and u+1 are read, so with a stride above 2
                    // the values between pairs are skipped.
                    for (int l = count * stride, u = 0; u < l; u += stride) {
                        out.writeInt(points[u]);
                        out.writeInt(points[u + 1]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Packs 40 bits: a leading 1, the flag bit, a 2-bit mode, a zero bit, then the 16-bit key and
     * the 16-bit value.
     */
    public static synchronized byte[] encodeSetting(int key, int mode, boolean flag, int value) {
        BitWriter out = BitWriter.obtain();
                out.writeBits(1, 4);
                out.writeBits(flag ? 1 : 0, 1);
                out.writeBits(mode, 2);
                out.writeBits(0, 1);
                out.writeBits(key, 16);
                out.writeBits(value, 16);
        return out.toByteArray();
    }

    /**
     * Same as encodeShortListFlagged with the flag bit cleared.
     */
    public static synchronized byte[] encodeShortList(int word0, int len, short v[])
            throws ProtocolException {
        return encodeShortListFlagged(word0, len, v, false);
    }

    /**
     * len must be between 1 and value.length, otherwise -36 is thrown; a null array throws
     * NullPointerException when its length is read. Only the first len entries are written, 16
     * bits each, after an 8-bit length. Example: len 3 on a 5-element array writes value[0] to
     * value[2].
     */
    public static synchronized byte[] encodeShortListFlagged(int code,
            int len, short value[], boolean flag) throws ProtocolException {
        if (len <= 0 || len > value.length) {
            throw new ProtocolException(-36);
        }
        BitWriter out = BitWriter.obtain();
                out.writeBits(5, 4);
                out.writeBits(code, 3);
                out.writeBits(flag ? 1 : 0, 1);
                out.writeBits(len, 8);
        for (int i = 0; i < len; i++) {
                    out.writeBits(value[i], 16);
        }
        return out.toByteArray();
    }

    /**
     * Returns null for a null string, which callers treat as length 0 with no bytes. errorcode
     * lets each caller tag an encoding failure with its own ProtocolException code.
     */
    private static byte[] encodeUtf8(String str, int errorcode)
            throws ProtocolException {
        byte[] buff = null;
        if (str != null) {
            try {
                buff = str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new ProtocolException(errorcode);
            }
        }
        return buff;
    }

    /**
     * Writes the fixed-width fields first, including the byte length of every string. It then
     * appends the UTF-8 bytes of the non-empty strings in the same order as the lengths
     * (shortText, clientType, deviceId, extraText, profileId, acct, accountExtra, cookie,
     * trailerText), so a reader can cut the tail using the announced lengths. All strings are
     * converted before the writer is obtained, so an encoding failure throws before any bits are
     * written.
     */
    public static synchronized byte[] encodeLogin(String code, int version,
            long major, long minor, int patch, boolean prerelease,
            int depth, int width, short format, boolean scaleable,
            boolean animated, int firstNibble, int secondNibble, int thirdNibble, byte byteValue,
            int wordValue, String shortText, int smallValue, long longValue, String clientType,
            String deviceId, String extraText, boolean firstOption, boolean secondOption,
            String profileId, long extraLong, boolean thirdOption, String acct,
            String accountExtra, short shortValue, int period, boolean headerOption, String cookie,
            boolean fourthOption, boolean fifthOption, boolean sixthOption, boolean seventhOption,
            boolean eighthOption, byte twoBitValue, String trailerText, boolean extraHeaderOption, int tenBitValue,
            int intValue, short values[], int trailingValue) throws ProtocolException {
        byte[] shortTextB = encodeUtf8(shortText, -20);

        // A client type of "null" is sent as an empty string
        byte[] clientTypeB = encodeUtf8(
          (clientType != null && clientType.trim().equalsIgnoreCase("null")) ? null : clientType, -21);
        byte[] deviceIdB = encodeUtf8(deviceId, -22);
        byte[] extraTextB = encodeUtf8(extraText, -23);
        byte[] profileIdB = encodeUtf8(profileId, -29);
        byte[] acctB = encodeUtf8(acct, -38);
        byte[] accountExtraB = encodeUtf8(accountExtra, -39);
        byte[] cookieB = encodeUtf8(cookie, -40);
        byte[] trailerTextB = encodeUtf8(trailerText, -58);

        BitWriter out = BitWriter.obtain();
                out.writeBits(2, 4);
                out.writeBits(15, 4);
                out.writeBits(firstNibble, 4);
                out.writeBits(secondNibble, 4);
                out.writeBits(thirdNibble, 4);
                out.writeBits(prerelease ? 1 : 0, 1);
                out.writeBits(depth, 12);
                out.writeBits(width, 12);
                out.writeBits(scaleable ? 1 : 0, 1);
                out.writeBits(headerOption ? 1 : 0, 1);
                out.writeBits(extraHeaderOption ? 1 : 0, 1);
        // Each flushBits call sits between bit flags and the following whole-width fields; moving
        // or dropping one shifts every later field in the output.
        out.flushBits();
                out.writeLong(major);
                out.writeBits(animated ? 1 : 0, 1);
                out.writeBits(format, 15);
                out.writeBits(smallValue, 8);
                out.writeLong(longValue);
        // shortText's length gets 8 bits, while the other string lengths get 16.
        int len = (shortTextB == null) ? 0 : shortTextB.length;
                out.writeBits(len, 8);

        len = (clientTypeB == null) ? 0 : clientTypeB.length;
                out.writeBits(len, 16);

        len = (deviceIdB == null) ? 0 : deviceIdB.length;
                out.writeBits(len, 16);

        len = (extraTextB == null) ? 0 : extraTextB.length;
                out.writeBits(len, 16);

                out.writeBits(firstOption ? 1 : 0, 1);
                out.writeBits(secondOption ? 1 : 0, 1);
                out.writeBits(thirdOption ? 1 : 0, 1);
                out.writeBits(fourthOption ? 1 : 0, 1);
                out.writeBits(fifthOption ? 1 : 0, 1);
                out.writeBits(sixthOption ? 1 : 0, 1);
                out.writeBits(seventhOption ? 1 : 0, 1);
                out.writeBits(eighthOption ? 1 : 0, 1);
        out.flushBits();
                out.writeBits(twoBitValue, 2);
                out.writeBits(tenBitValue, 10);
                out.writeBits(0, 4);
                out.writeInt(intValue);
                out.writeBits(0, 16);
                out.writeLong(extraLong);
                out.writeLong(minor);
        len = (profileIdB == null) ? 0 : profileIdB.length;
                out.writeBits(len, 16);
                out.writeInt(patch);
        len = (acctB == null) ? 0 : acctB.length;
                out.writeBits(len, 16);
        len = (accountExtraB == null) ? 0 : accountExtraB.length;
                out.writeBits(len, 16);
                out.writeBits(byteValue, 8);
                out.writeBits(wordValue, 16);
                out.writeBits(shortValue, 16);
                out.writeInt(300000);
        len = (cookieB == null) ? 0 : cookieB.length;
                out.writeBits(len, 16);
        len = (trailerTextB == null) ? 0 : trailerTextB.length;
                out.writeBits(len, 16);

        // Empty strings were already announced as length 0, so writing no bytes for them keeps the
        // tail consistent with the lengths.
        if (shortTextB != null && shortTextB.length != 0) {
                    out.writeBytes(shortTextB,
                                shortTextB.length);
        }

        if (clientTypeB != null && clientTypeB.length != 0) {
                    out.writeBytes(clientTypeB,
                                clientTypeB.length);
        }

        if (deviceIdB != null && deviceIdB.length != 0) {
                    out.writeBytes(deviceIdB,
                                deviceIdB.length);
        }

        if (extraTextB != null && extraTextB.length != 0) {
                    out.writeBytes(extraTextB,
                                extraTextB.length);
        }

        if (profileIdB != null && profileIdB.length != 0) {
                    out.writeBytes(profileIdB,
                                profileIdB.length);
        }

        if (acctB != null && acctB.length != 0) {
                    out.writeBytes(acctB,
                                acctB.length);
        }

        if (accountExtraB != null && accountExtraB.length != 0) {
                    out.writeBytes(accountExtraB,
                                accountExtraB.length);
        }

        if (cookieB != null && cookieB.length != 0) {
                    out.writeBytes(cookieB,
                                cookieB.length);
        }

        if (trailerTextB != null && trailerTextB.length != 0) {
                    out.writeBytes(trailerTextB,
                                trailerTextB.length);
        }

        return out.toByteArray();
    }

    /**
     * Builds a GET request for the root path with Host, LoadId (carrying minor), Cache-Control and
     * Connection headers; the final empty CRLF line ends the header block. The text is encoded as
     * US-ASCII. It is not synchronized because it uses no BitWriter.
     */
    public static byte[] buildHttpRequest(String host, long minor)
            throws ProtocolException {
        StringBuffer header = new StringBuffer();
        header.append("GET / HTTP/1.1").append("\r\n");
        header.append("Host: ").append(host).append("\r\n");
        header.append("LoadId").append(": ").append(minor).append("\r\n");
        header.append("Cache-Control").append(": ").
                append("max-age=43200").append("\r\n");
        header.append("Connection").append(": ").
                append("keep-alive").append("\r\n");
        header.append("\r\n");
        byte[] data;
        try {
            data = header.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new ProtocolException(-19);
        }
        return data;
    }

    /**
     * Packs 11 bits: a leading 4, a 3-bit action and a 4-bit status.
     */
    public static synchronized byte[] encodeStatusRequest(int action, int status) {
        BitWriter out = BitWriter.obtain();
                    out.writeBits(4, 4);
                    out.writeBits(action, 3);
                    out.writeBits(status, 4);
        return out.toByteArray();
    }

    /**
     * Only parm 0 carries strings. It requires a non-blank url, otherwise -41 is thrown, and sends
     * the url and an optional name as UTF-8 after two 8-bit lengths. Any other parm sends both
     * lengths as 0 and ignores url and name. Example: parm 3 yields only the header fields and two
     * zero lengths.
     */
    public static synchronized byte[] encodeNamedRequest(int code,
            int parm, String url, String name)
            throws ProtocolException {
        if (parm == 0) {
            if (url == null || url.trim().length() == 0) {
                throw new ProtocolException(-41);
            }
        }
        byte b1[] = null, b2[] = null;
        int l1 = 0, l2 = 0;
        BitWriter out = BitWriter.obtain();
                out.writeBits(15, 4);
                out.writeBits(parm, 4);
                out.writeBits(code, 16);
        if (parm == 0) {
            try {
                b1 = url.getBytes("UTF-8");
                l1 = b1.length;
            } catch (UnsupportedEncodingException e) {
                throw new ProtocolException(-30);
            }
        }
                out.writeBits(l1, 8);
        // name may be null even for parm 0; its length is then written as 0 and no bytes follow.
        if (parm == 0 && name != null) {
            try {
                b2 = name.getBytes("UTF-8");
                l2 = b2.length;
            } catch (UnsupportedEncodingException e) {
                throw new ProtocolException(-30);
            }
        }
                out.writeBits(l2, 8);
        if (b1 != null) {
                    out.writeBytes(b1, b1.length);
        }
        if (b2 != null) {
                    out.writeBytes(b2, b2.length);
        }
        return out.toByteArray();
    }

    /**
     * Encodes an action code followed by two UTF-8 strings.
     *
     * @param action Command to send.
     * @param first The first string.
     * @param second The second string.
     */
    public static synchronized byte[] encodeTextPair(int action, String first,
            String second) throws ProtocolException {
        // The action is written as its absolute value in 10 bits, and the bits are flushed before
        // the two 8-bit lengths. Both lengths precede both byte runs, and a null string counts as
        // length 0.
        BitWriter out = BitWriter.obtain();
                out.writeBits(13, 4);
                out.writeBits(Math.abs(action), 10);
        out.flushBits();
        byte[] firstB = encodeUtf8(first, -30);
        int len = (firstB == null) ? 0 : firstB.length;
                out.writeBits(len, 8);
        byte[] secondB = encodeUtf8(second, -30);
        len = (secondB == null) ? 0 : secondB.length;
                out.writeBits(len, 8);
        if (firstB != null) {
                    out.writeBytes(firstB, firstB.length);
        }
        if (secondB != null) {
                    out.writeBytes(secondB, secondB.length);
        }
        return out.toByteArray();
    }

    /**
     * Layout: a leading 9, the flag bit, a 3-bit string count, a 16-bit type, one 4-bit field per
     * byte of buffer, a flush, all string lengths at 16 bits each, then all string bytes. A null
     * element of bufferx throws -35 before any length is written. Example: buffer {1,2} with
     * strings {"ab"} writes two 4-bit fields, one length of 2, then the bytes of "ab".
     */
    public static synchronized byte[] encodeByteArrays(int type,
            boolean parm, byte[] buffer, String[] bufferx)
            throws ProtocolException {
        BitWriter out = BitWriter.obtain();
                out.writeBits(9, 4);
        int count = (bufferx == null) ? 0 : bufferx.length;
                out.writeBits((parm ? 1 : 0), 1);
                out.writeBits(count, 3);
                out.writeBits(type, 16);
        if (buffer != null) {
            for (int j = 0; j < buffer.length; j++) {
                        out.writeBits(buffer[j], 4);
            }
        }
        out.flushBits();
        // All strings are converted first so their lengths can be written as one block ahead of
        // the bytes.
        byte w[][] = new byte[count][];
        for (int i = 0; i < count; i++) {
            if (bufferx[i] == null) {
                throw new ProtocolException(-35);
            }
            w[i] = encodeUtf8(bufferx[i], -30);
        }
        for (int i = 0; i < count; i++) {
            int len = (w[i] == null) ? 0 : w[i].length;
                        out.writeBits(len, 16);
        }
        for (int i = 0; i < count; i++) {
            int len = (w[i] == null) ? 0 : w[i].length;
            if (len != 0) {
                            out.writeBytes(w[i], len);
            }
        }
        return out.toByteArray();
    }

    /**
     * Always writes exactly eight longs after a 4-bit zero and a 3-bit action. longs must hold at
     * least eight entries, otherwise an ArrayIndexOutOfBoundsException is thrown; any extra
     * entries are ignored.
     */
    public static synchronized byte[] encodeLongArray(int action, long[] longs) {
        BitWriter out = BitWriter.obtain();
                out.writeBits(0, 4);
                out.writeBits(action, 3);
        out.flushBits();
                out.writeLong(longs[0]);
                out.writeLong(longs[1]);
                out.writeLong(longs[2]);
                out.writeLong(longs[3]);
                out.writeLong(longs[4]);
                out.writeLong(longs[5]);
                out.writeLong(longs[6]);
                out.writeLong(longs[7]);
        return out.toByteArray();
    }

    /**
     * Processes received bytes and records timing statistics.
     *
     * @param data The buffer to parse
     * @param len The length of the buffer
     */
    private synchronized void processTimed(byte[] data, int len) throws ProtocolException {
        // eventCount grows by the bytes received, pendingCount by one per call, and lastSampleTime
        // by the milliseconds spent parsing. lastSampleTime divided by pendingCount therefore
        // gives the mean parse time per call.
        RuntimeStats.eventCount += len;
        long l = System.currentTimeMillis();
        processBytes(data, len);
        long r = System.currentTimeMillis();
        RuntimeStats.pendingCount++;
        RuntimeStats.lastSampleTime +=
                (r - l);
    }

    /**
     * Appends the bytes to the unmarshaller, then loops pulling complete packets: fetch reports
     * whether one may be available, make builds it from the buffer, and consume drops
     * packet.length bytes. The loop ends when no packet can be built, which leaves a partial
     * packet buffered for the next call. Most handlers act only in STATE_ACTIVE, so in other
     * states those packets are consumed and discarded.
     */
    private synchronized void processBytes(byte[] data, int len) throws ProtocolException {
            try {
                // A write failure is passed to PupPacket.handleError instead of being thrown, so
                // packets already buffered are still dispatched.
                packetStream.write(data, len);
            } catch (ProtocolException e) {
                PupPacket.handleError(e, "CommsSys._processBytes");
            }
            // While not in STATE_CONNECTED, Util.yieldThread runs before dispatch.
            if (state != STATE_CONNECTED) {
                Util.yieldThread();
            }
            while (true) {
                PupPacket packet = null;
                if (packetStream.fetch()) {
                    packet = PupPacket.make(packetStream.getBuffer());
                    if (packet != null) {
                        packetStream.consume(packet.length);
                    }
                }
                if (packet == null) {
                    break;
                }
                // tickCount counts every packet taken from the buffer, including those dropped
                // because the state is not active.
                RuntimeStats.tickCount++;
                switch (packet.typeCode) {
                case 8: {
                    PUPRawPacket t = (PUPRawPacket) packet;
                    if (state == STATE_ACTIVE) {
                        switch (t.subType) {
                        // Subtype 0 goes to the raw queue and subtypes 1 to 7 to the message
                        // queue. Any other subtype throws -221, which ends this call with later
                        // packets still in the unmarshaller.
                        case 0:
                            packetHandler.enqueueRaw(t);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            packetHandler.enqueueMessage(t);
                            break;
                        default:
                            throw new ProtocolException(-221);
                        }
                    }
                    break;
                }
                case 4: {
                    if (state == STATE_ACTIVE) {
                        listener.onCode(74);
                    }
                    break;
                }
                case 0: {
                    PayloadPacket t = (PayloadPacket) packet;
                    if (state == STATE_ACTIVE) {
                        packetHandler.onFragment(t);
                    }
                    break;
                }
                case 1: {
                    PUPRawPacket t = (PUPRawPacket) packet;
                    if (state == STATE_ACTIVE) {
                        listener.onRawPacket(t);
                    }
                    break;
                }
                case 3: {
                    PUPRawPacket t = (PUPRawPacket) packet;
                    if (state == STATE_ACTIVE) {
                        packetHandler.feedMessage(t);
                    }
                    break;
                }
                case 2: {
                    DictionaryPacket t = (DictionaryPacket) packet;
                    if (state == STATE_ACTIVE) {
                        listener.onAck(t);
                    }
                    break;
                }
                case 6: {
                    // The load and evict counters grow for every type 6 and type 7 packet, even
                    // when the state causes the packet to be dropped.
                    RuntimeStats.loadCount++;
                    PUPRawPacket t = (PUPRawPacket) packet;
                    if (state == STATE_ACTIVE) {
                        packetHandler.setSecondaryPacket(t);
                    }
                    break;
                }
                case 7: {
                    RuntimeStats.evictCount++;
                    PUPRawPacket t = (PUPRawPacket) packet;
                    if (state == STATE_ACTIVE) {
                        packetHandler.setPrimaryPacket(t);
                    }
                    break;
                }
                case 5: {
                    // The fields are copied to locals before PupUnmarshaller.recycle, so nothing
                    // reads the packet after it is recycled. Types 5, 9, 10, 11, 14 and 15 are
                    // recycled in every state.
                    PUPCommsPacket t = (PUPCommsPacket) packet;
                    int value = t.messageType;
                    int channel = t.channelId;
                    boolean urgent = t.urgent;
                    boolean compressed = t.compressed;
                    boolean encrypted = t.encrypted;
                    PupUnmarshaller.recycle(t);
                    if (state == STATE_ACTIVE) {
                        switch (value) {
                        case 3: {
                            // Message type 3 stores the channel with its elapsed time in the
                            // timing ring. Type 1 is accepted and ignored, and unknown types throw
                            // -224.
                            recordTiming(channel);
                            break;
                        }
                        case 1: {
                            break;
                        }
                        case 0: {
                            listener.onChanged(120,
                                    new Integer(channel));
                            break;
                        }
                        case 2: {
                            listener.onCode(129);
                            break;
                        }
                        case 4: {
                            listener.onFlags(urgent,
                                    compressed, encrypted, channel);
                            break;
                        }
                        default:
                            throw new ProtocolException(-224);
                        }
                    }
                    break;
                }
                case 9: {
                    PUPCommsPacket t = (PUPCommsPacket) packet;
                    int channel = t.channelId;
                    int source = t.sourceId;
                    long timestamp = t.timestamp;
                    int fragmentIndex = t.fragmentIndex;
                    byte status = t.status;
                    short priority = t.priority;
                    String s = null;
                    // Only the first argument is passed on, and only when fragmentCount is
                    // positive and arguments exist; otherwise the listener receives null.
                    if (t.fragmentCount > 0 && t.arguments != null) {
                        s = t.arguments[0];
                    }
                    PupUnmarshaller.recycle(t);
                    if (state == STATE_ACTIVE) {
                        listener.onMessage(channel, source, timestamp,
                                fragmentIndex, status, priority, s);
                    }
                    break;
                }
                case 10: {
                    PUPCommsPacket t = (PUPCommsPacket) packet;
                    // For this packet type, the urgent field serves as the accepted flag.
                    boolean accepted = t.urgent;
                    int channel = t.channelId;
                    PupUnmarshaller.recycle(t);
                    // A rejection is reported in every state
                    if (!accepted) {
                        listener.onClose();
                        break;
                    }
                    if (state == STATE_ACTIVE) {
                        listener.onAcknowledged(channel);
                    }
                    break;
                }
                case 12: {
                    AdvertPlaylistPacket t = (AdvertPlaylistPacket) packet;
                    if (state == STATE_ACTIVE) {
                        listener.onFrame(t);
                    }
                    break;
                }
                // Nothing from type 14 is used here; the packet is only recycled.
                case 14:
                    PupUnmarshaller.recycle((PUPCommsPacket) packet);
                    break;
                case 15: {
                    PUPCommsPacket endPacket =
                            (PUPCommsPacket) packet;
                    try {
                        if (state == STATE_ACTIVE) {
                            // Channel 0 ends the status sourceId with code fragmentCount. Channels
                            // 1 to 7 end the message sourceId. Any other channel throws -222, and
                            // the packet is still recycled below.
                            switch (endPacket.channelId) {
                            case 0: {
                                int packetId = endPacket.sourceId;
                                int code =
                                        endPacket.fragmentCount;
                                packetHandler.endStatus(packetId, code);
                                break;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                int key = endPacket.sourceId;
                                packetHandler.endMessage(key);
                                break;
                            default:
                                throw new ProtocolException(-222);
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        throw e;
                    } finally {
                        // Always recycle the packet, even on error.
                        PupUnmarshaller.recycle(endPacket);
                    }
                    break;
                }
                case 11: {
                    PUPCommsPacket t = (PUPCommsPacket) packet;
                    String s = null;
                    int command = t.channelId;
                    try {
                        // Text is read only when sourceId is positive. A missing, empty or
                        // whitespace-only first argument gives null; any other text is trimmed.
                        // Example: " ok " becomes "ok", and "   " becomes null.
                        if (t.sourceId > 0) {
                            boolean hasText = (t.arguments == null ||
                                    t.arguments.length == 0) ? false : true;
                            String text = hasText ? t.arguments[0] : null;
                            if (text == null || text.trim().length() == 0) {
                                hasText = false;
                            }
                            s = (hasText) ? text.trim() : null;
                        }
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        PupUnmarshaller.recycle(t);
                    }
                    if (state == STATE_ACTIVE) {
                        listener.onText(command, s);
                    }
                    break;
                }
                // An unknown type code throws -220; receiveBytes and deliverBytes catch it and
                // report it to the listener.
                default:
                    throw new ProtocolException(-220);
                }
            }
    }

    /**
     * Produces 8 bits: a leading 12 and a 4-bit zero.
     */
    public static synchronized byte[] encodeAck(int id) {
        BitWriter out = BitWriter.obtain();
                    out.writeBits(12, 4);
                    out.writeBits(0, 4);
        return out.toByteArray();
    }

    /**
     * Produces a leading 14 and a 3-bit zero.
     */
    public static synchronized byte[] encodePing(int id) {
        BitWriter out = BitWriter.obtain();
                    out.writeBits(14, 4);
                    out.writeBits(0, 3);
        return out.toByteArray();
    }

    /**
     * Stores an (id, elapsed ms since connect) pair and wraps to 0 at the end of the ring, so the
     * oldest pairs are overwritten. If NetConfig.timingRingPairs is 4, the ring holds 4 pairs. The ring
     * is allocated by connect.
     */
    private synchronized void recordTiming(int id) {
        // Because the ring length is even and the index moves by two, the wrap check lands exactly
        // on the length, and the index never points past the array.
        timingRing[ringIndex++] = id;
        int ep = (int) (System.currentTimeMillis() - startTime);
        timingRing[ringIndex++] = ep;
        if (ringIndex == timingRing.length) {
            ringIndex = 0;
        }
    }

    /**
     * Produces a single 4-bit leading 3.
     */
    public static synchronized byte[] encodeLogout() {
        BitWriter out = BitWriter.obtain();
                    out.writeBits(3, 4);
        return out.toByteArray();
    }

    /**
     * Returns the time the comms were started.
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
     * Copies the stored pairs oldest first: from ringIndex to the end, then from 0 up to
     * ringIndex. Each copied slot is zeroed so a pair is sent only once, and a pair whose id is 0
     * counts as empty and is skipped. Example: a 2-pair ring [5,100,0,0] with ringIndex 2 sends
     * the single pair {5,100}. The timestamp sent is measured from startTime.
     */
    public final void flushTimings(int action) throws ProtocolException {
        int counter = 0;
        int len = 0;
        synchronized (this) {
            // From the ring index to the end
            for (int j = ringIndex; j < timingRing.length; j += 2) {
                if (timingRing[j] != 0) {
                    sendBuffer[counter++] = timingRing[j];
                    timingRing[j] = 0;
                    sendBuffer[counter++] = timingRing[j + 1];
                    timingRing[j + 1] = 0;
                    len++;
                }
            }
            // Go to beginning and do the rest
            for (int k = 0; k < ringIndex; k += 2) {
                if (timingRing[k] != 0) {
                    sendBuffer[counter++] = timingRing[k];
                    timingRing[k] = 0;
                    sendBuffer[counter++] = timingRing[k + 1];
                    timingRing[k + 1] = 0;
                    len++;
                }
            }
        }
        int ts = (int) (System.currentTimeMillis() - startTime);
        // With no pairs, a null array and stride -1 are passed; otherwise len pairs are sent with
        // stride 2.
        if (len == 0) {
            sender.sendIntArray(action, ts, 0, null, -1);
        } else {
            sender.sendIntArray(action, ts, len, sendBuffer, 2);
        }
    }

    /**
     * These send helpers forward to the Transmitter that connect creates. Before the first
     * connect, sender is null and they throw NullPointerException.
     */
    public final void sendPair(int action, int value) {
        sender.sendPair(action, value);
    }

    public final void sendNamed(int code, int options, String resource, String name)
            throws ProtocolException {
        sender.sendStrings(code, options, resource, name);
    }

    public final void sendText(int action, String table, String condition) {
        sender.sendTextPair(action, table, condition);
    }

    public final void sendFlag(int id, boolean parm) throws ProtocolException {
        sender.sendToggle(id, parm);
    }

    /**
     * Passes 0 as the second argument; sendOpcode1, sendOpcode2 and sendOpcode3 pass 1, 2 and 3
     * with a false flag and code 0.
     */
    public final void sendWithCode(int action, boolean parm, int code) {
        sender.sendFlagged(action, 0, parm, code);
    }

    /**
     * Goes to the listener rather than the sender.
     */
    public final void forwardText(int code, boolean suppressAlert,
            String text, int value) {
        listener.onCodedText(code, text, value);
    }

    public final void sendByteArrays(int action, boolean flag, byte array0[],
            String array1[]) throws ProtocolException {
        sender.sendBlob(action, flag, array0, array1);
    }

    public final void sendLongs(int action, long array[]) {
        sender.sendLongs(action, array);
    }

    public final void sendShorts(int count, short array[])
            throws ProtocolException {
        sender.sendShorts(count, array);
    }

    /**
     * Exceptions, out-of-memory errors and protocol errors all reach the listener through
     * onChanged with code -1, the same code the receive and connect paths use for caught
     * throwables.
     */
    public final void reportException(Exception e) {
        listener.onChanged(-1, e);
    }

    public final void reportOutOfMemory(OutOfMemoryError o) {
        listener.onChanged(-1, o);
    }

    /**
     * Sends a named long carrying correlationId first, then the long login message. The second
     * call supplies fixed values for some fields, for example 15 after code and 300000 in the
     * period slot.
     */
    public final void sendLogin(String code, long id, long correlationId,
            int version, boolean flag, int sessionId, int loadId,
            int depth, boolean scaleable, boolean animated,
            int firstNibble, int secondNibble, int thirdNibble, byte byteValue, int wordValue,
            String shortText, int smallValue, long longValue, String clientType,
            String deviceId, String extraText, boolean firstOption, boolean secondOption, String profileId,
            boolean thirdOption, String admin, String accountExtra, short shortValue,
            boolean headerOption, String cookie, boolean fourthOption, boolean fifthOption,
            boolean sixthOption, boolean seventhOption, boolean eighthOption, byte twoBitValue,
            String trailerText, boolean extraHeaderOption, int tenBitValue, int intValue, short values[],
            int trailingValue) throws ProtocolException {
        sender.sendNamedLong(code, correlationId);
        sender.sendLongMessage(code, 15, id, correlationId, version,
                flag, sessionId, loadId, depth, scaleable, animated, firstNibble, secondNibble, thirdNibble,
                byteValue, wordValue, shortText,
                smallValue, longValue, clientType, deviceId, extraText, false, secondOption, profileId,
                0L, false, null, accountExtra, shortValue, 300000,
                headerOption, cookie, fourthOption, fifthOption, sixthOption, seventhOption, eighthOption,
                twoBitValue, trailerText, false, tenBitValue, intValue, values, trailingValue);
    }

    /**
     * The notify methods only relay to the listener and keep no state of their own.
     */
    public final void notifyEvent(Segment chunk) {
        listener.onChunk(chunk);
    }

    public final void notifyPacket(PayloadPacket packet) {
        listener.onPacketRetry(packet);
    }

    public final void notifyEntry(StatusSegment tile) {
        listener.onQueued(tile);
    }

    public final void reportError(ProtocolException e) {
        listener.onChanged(-1, e);
    }

    /**
     * Until the header is parsed, input accumulates in headerBuffer, and the whole buffer is
     * rescanned on each call for an empty CRLF line. Bytes after that line go to processTimed, and
     * later calls pass straight through. Any Throwable is reported through onChanged(-1, ...)
     * instead of being thrown. resetHeader must have run first, otherwise headerBuffer is null.
     */
    public final synchronized void receiveBytes(byte[] data, int len) {
        try {
            if (state != STATE_CLOSED) {
                if (!headerParsed) {
                    headerBuffer.write(data, 0, len);
                    byte[] buffered = headerBuffer.toByteArray();
                    // Look for the blank line that ends the HTTP header
                    int lastLineEnd = -1;
                    int headerEnd = -1;
                    for (int j = 0, l = buffered.length - 1; j < l; j++) {
                        byte b0 = buffered[j];
                        byte b1 = buffered[j + 1];
                        if (b0 == '\r' && b1 == '\n') {
                            // Two CRLFs, the first starting two bytes before this one, form the
                            // empty line. Example: "A\r\n\r\nX" has CRLFs at 1 and 3, so headerEnd
                            // is 4 and the remainder is the single byte "X" at index 5.
                            if (lastLineEnd != -1 && lastLineEnd == (j - 2)) {
                                headerEnd = j + 1;
                                break;
                            }
                            lastLineEnd = j;
                        }
                    }
                    if (headerEnd != -1) {
                        headerParsed = true;
                        // headerEnd points at the final '\n', hence the extra -1 and +1. A header
                        // with nothing after it gives an empty remainder, which is still
                        // processed.
                        byte[] remainder = new byte[buffered.length - headerEnd - 1];
                        System.arraycopy(buffered, headerEnd + 1, remainder, 0,
                                remainder.length);
                        processTimed(remainder, remainder.length);
                        headerBuffer = null;
                    }
                } else {
                    processTimed(data, len);
                }
            }
        } catch (Throwable t) {
            listener.onChanged(-1, t);
        }
    }

    /**
     * Resets the parser and the router first, so partial packets from a previous session are
     * discarded. startTime and both timing arrays are replaced, so any undrained timings are lost.
     * An existing controller and sender are stopped before their replacements are made. A missing
     * class gives -17 and any other instantiation failure gives -18, and both are reported through
     * the listener.
     */
    public final synchronized void connect() {
        packetStream.reset();
        packetHandler.reset();
        try {
            startTime = System.currentTimeMillis();
            timingRing = new int[NetConfig.timingRingPairs * 2];
            sendBuffer = new int[NetConfig.timingRingPairs * 2];
            ringIndex = 0;
            if (connection != null) {
                connection.stop();
                connection = null;
            }
            try {
                connection = (CommsController) Class.forName(className).newInstance();
            } catch (ClassNotFoundException cnfe) {
                throw new ProtocolException(-17);
            } catch (Exception e0) {
                throw new ProtocolException(-18);
            }
            // onRequest runs before the Transmitter is built around this controller.
            connection.onRequest(this, host, port, altPort, priority);
            if (sender != null) {
                sender.stop();
                sender = null;
            }
            sender = new Transmitter(this, connection);
            // The state becomes STATE_ACTIVE before the sender and controller start, so packets
            // delivered as soon as the controller runs are dispatched rather than dropped.
            state = STATE_ACTIVE;
            sender.start();
            connection.start();
        } catch (Throwable t) {
            listener.onChanged(-1, t);
        }
    }

    public final void sendOpcode1(int code) {
        sender.sendFlagged(code, 1, false, 0);
    }

    public final void sendShortsCode4(int count, short[] values)
            throws ProtocolException {
        sender.sendShortsCode4(count, values);
    }

    public final void notifyReply(PayloadPacket packet) {
        listener.onFragment(packet);
    }

    public final void sendShortsCode1(int count, short[] values)
            throws ProtocolException {
        sender.sendShortsCode1(count, values);
    }

    public final void sendOpcode2(int code) {
        sender.sendFlagged(code, 2, false, 0);
    }

    public final void sendShortsCode2(int count, short[] values)
            throws ProtocolException {
        sender.sendShortsCode2(count, values);
    }

    public final void sendOpcode3(int code) {
        sender.sendFlagged(code, 3, false, 0);
    }

    public final void notifyResult(PayloadPacket packet) {
        listener.onPacket(packet);
    }

    public final void sendPacket(int rev) throws ProtocolException {
        sender.sendStatus(rev);
    }

    /**
     * Works like receiveBytes but without header handling or timing statistics; input is ignored
     * once closed.
     */
    public final synchronized void deliverBytes(byte data[], int len) {
        try {
            if (state != STATE_CLOSED) {
                processBytes(data, len);
            }
        } catch (Throwable t) {
            listener.onChanged(-1, t);
        }
    }

    /**
     * In STATE_CONNECTED, processBytes yields before dispatch, most incoming packets are consumed
     * without being dispatched, and finishSession takes effect.
     */
    public final void markReady() {
        state = STATE_CONNECTED;
    }

    /**
     * Only in STATE_CONNECTED does it reset the router and clear the sender; in any other state it
     * does nothing.
     */
    public final synchronized void finishSession() {
        if (state == STATE_CONNECTED) {
            packetHandler.reset();
            sender.clear();
        }
    }

    /**
     * Returns to STATE_ACTIVE so dispatch resumes; nothing is reset.
     */
    public final void markActive() {
        state = STATE_ACTIVE;
    }

    /**
     * The state is set to closed first, so receiveBytes and deliverBytes ignore further input. The
     * sender and controller references are kept, and a later connect stops the sender before
     * replacing it.
     */
    public final synchronized void shutdown() {
        state = STATE_CLOSED;
        if (sender != null) {
            sender.stop();
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * A heartbeat is sent only after connect has left STATE_IDLE, which exists only before the
     * first connect; this keeps a null sender from being used.
     */
    public final void flushQueue() {
        if (state != STATE_IDLE) {
            sender.sendHeartbeat();
        }
    }

    public final void suspendSending() {
        sender.sendSync();
    }

    public final void resumeSending() {
        sender.sendFlush();
    }

    /**
     * Must run before receiveBytes is given a new header, since headerBuffer is null after a
     * header has been parsed.
     */
    public final void resetHeader() {
        headerParsed = false;
        headerBuffer = new ByteArrayOutputStream();
    }

    public final boolean isStopped() {
        return state == STATE_CLOSED;
    }
}
