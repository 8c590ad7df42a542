/*
 * Tests CommsSys without a real server. A FakeController loaded by class name records every buffer
 * written, and a dynamic proxy records each CommsListener call name with its arguments, in order.
 * The tests check the bit layout of the login that follows the HTTP preamble, check that a reply
 * fed in odd-sized chunks reaches the listener in order, and check that CommsSocket keeps a single
 * connection across repeated start and stop calls. Before each test the pools are initialised, the
 * buffer queue is cleared and a new CommsSys connects; it is shut down afterwards.
 */
package net.belralia.client.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.belralia.client.StatusSegment;
import net.belralia.client.caching.ObjectPools;
import net.belralia.platform.android.CommsSocket;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ByteBuf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommsSysTest {

    /** Loaded by name in CommsSys.connect; keeps every buffer the Transmitter writes. */
    public static class FakeController implements CommsController {
        /**
         * Static because CommsSys creates its own instance by name, so the test can reach the
         * buffers only through the class. It is cleared before each test.
         */
        static final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
        public void start() { }
        public void onRequest(CommsSys sys, String host, int port, int altPort, int priority) { }
        /**
         * Copies only the first length bytes, so later writes into the same array cannot change
         * what was recorded.
         */
        public void write(byte[] buffer, int length) { written.add(Arrays.copyOf(buffer, length)); }
        public void stop() { }
        public void close() { }
    }

    /**
     * calls and args line up by index: args.get(i) holds the arguments of calls.get(i).
     */
    private final List<String> calls = new ArrayList<String>();
    private final List<Object[]> args = new ArrayList<Object[]>();
    private CommsSys sys;

    @Before
    public void connect() {
        ObjectPools.initPools();
        FakeController.written.clear();
        CommsListener listener = (CommsListener) Proxy.newProxyInstance(CommsListener.class.getClassLoader(),
                new Class<?>[] { CommsListener.class }, (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a);
                    // Returning null is fine for void methods; for a listener method returning a
                    // primitive, the proxy would throw NullPointerException.
                    return null;
                });
        sys = new CommsSys("127.0.0.1", 1, 1, 5, FakeController.class.getName(), listener);
        sys.connect();
    }

    @After
    public void shutdown() {
        sys.shutdown();
    }

    private static long readLong(ByteBuf in) {
        // Reads two 32-bit halves, high half first. The low half is masked so that a set top bit
        // is not sign-extended over the high half; for example, a low int of -1 becomes
        // 0xFFFFFFFFL.
        return ((long) in.readBits(32) << 32) | (in.readBits(32) & 0xFFFFFFFFL);
    }

    @Test
    public void loginLeavesAfterThePreambleInTheEncoderLayout() throws Exception {
        // in ClientSession's order (host, cache hits, cache bytes, revision, fresh, screen, ...)
        sys.sendLogin("127.0.0.1", 0x0102030405060708L, 5000L, 77, true, 240, 320, 9, true, false,
                1, 2, 8, (byte) 3, 640, "Europe/Paris", 60, 1234567890123L, "FR",
                "Android", "14", false, true, "proxy", false, null, "fr",
                (short) 42, true, "user", true, false, true, true, false, (byte) 2, "EU",
                false, 512, 4, new short[4], 0);

        // Polled with a timeout, so a missing write fails the test instead of hanging it.
        byte[] preamble = FakeController.written.poll(5, TimeUnit.SECONDS);
        // The 5000 passed as sendLogin's third argument appears here as LoadId.
        assertEquals("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nLoadId: 5000\r\nCache-Control: max-age=43200\r\n"
                + "Connection: keep-alive\r\n\r\n", new String(preamble, "US-ASCII"));

        byte[] login = FakeController.written.poll(5, TimeUnit.SECONDS);
        ByteBuf in = new ByteBuf(login);
        // Each pair is {bit width, expected value}, read in order; {12, 240} and {12, 320} are the
        // 240 and 320 passed to sendLogin.
        int[][] head = { {4, 2}, {4, 15}, {4, 1}, {4, 2}, {4, 8}, {1, 1}, {12, 240}, {12, 320}, {1, 1}, {1, 1}, {1, 0} };
        for (int[] field : head) {
            assertEquals(field[1], in.readBits(field[0]));
        }
        // sendLogin's second argument comes back as a full 64-bit value.
        assertEquals(0x0102030405060708L, readLong(in));
        assertEquals(0, in.readBits(1));
        assertEquals(9, in.readBits(15));
        assertEquals(60, in.readBits(8));
        assertEquals(1234567890123L, readLong(in));
        // string lengths, then the eight flags 0, resuming, 0, music, chat, secure, cache, compressed
        int[][] mid = { {8, 12}, {16, 2}, {16, 7}, {16, 2}, {8, 0x56}, {2, 2}, {10, 512}, {4, 0}, {32, 4}, {16, 0} };
        for (int[] field : mid) {
            assertEquals(field[1], in.readBits(field[0]));
        }
        assertEquals(0L, readLong(in));
        assertEquals(5000L, readLong(in));
        // The lengths 5, 2, 4 and 2 match "proxy", "fr", "user" and "EU".
        int[][] tail = { {16, 5}, {32, 77}, {16, 0}, {16, 2}, {8, 3}, {16, 640}, {16, 42}, {32, 300000}, {16, 4}, {16, 2} };
        for (int[] field : tail) {
            assertEquals(field[1], in.readBits(field[0]));
        }
        // The fixed fields take exactly 80 bytes. After them the strings follow back to back as
        // UTF-8 with no separators, and the lengths read above tell them apart.
        assertEquals(80, login.length - in.available());
        assertEquals("Europe/ParisFRAndroid14proxyfruserEU", new String(login, 80, login.length - 80, "UTF-8"));
    }

    @Test
    public void replyPageAndComponentEndInUnevenChunksReachTheListenerInOrder() throws Exception {
        // The non-ASCII letter takes two bytes, so the 4-byte UTF-8 length differs from the
        // 3-character count; the 8-bit length field has to count bytes.
        byte[] name = "Zoë".getBytes("UTF-8");
        BitWriter w = new BitWriter();
        // login reply, code 3 with a name
        w.writeBits(9, 4); w.writeBits(3, 4); w.writeBits(2, 4); w.writeBits(0, 4);
        w.writeLong(1234567890123L);
        w.writeBits(700, 16); w.writeBits(5, 8); w.writeBits(300, 16);
        w.writeBits(name.length, 8); w.writeBytes(name, name.length);
        // page descriptor 8/0: page 700, active, visible, rgb, one 44-bit record
        w.writeBits(8, 4); w.writeBits(0, 3); w.writeBits(700, 12); w.writeBits(1, 1); w.writeBits(1, 1);
        w.writeBits(0x1C3, 9); w.writeBits(1, 7);
        w.writeBits(1, 1); w.writeBits(701, 12); w.writeBits(0, 4); w.writeBits(20, 12); w.writeBits(1, 12); w.writeBits(1, 3);
        w.flushBits();
        // component end: channel 0, page 700, code 12
        w.writeBits(15, 4); w.writeBits(0, 3); w.writeBits(700, 12); w.writeBits(12, 5);
        byte[] body = w.toByteArray();
        // The response header ends with a blank line, ahead of the bit-packed body.
        byte[] header = "HTTP/1.1 200 OK\r\nX: y\r\n\r\n".getBytes("US-ASCII");
        byte[] stream = new byte[header.length + body.length];
        System.arraycopy(header, 0, stream, 0, header.length);
        System.arraycopy(body, 0, stream, header.length, body.length);

        sys.resetHeader();
        // The sizes cycle, so chunk boundaries fall at uneven points in both the header and the
        // body; the last chunk is cut down to whatever remains.
        int[] sizes = { 3, 22, 1, 6, 11, 2 };
        // One buffer is reused for every chunk, so any data CommsSys keeps past a call has to be
        // copied out of it.
        byte[] chunk = new byte[32];
        for (int pos = 0, i = 0; pos < stream.length; i++) {
            int n = Math.min(sizes[i % sizes.length], stream.length - pos);
            System.arraycopy(stream, pos, chunk, 0, n);
            sys.receiveBytes(chunk, n);
            pos += n;
        }

        // Exactly two listener calls happen. The component end arrives as the page's statusCode of
        // 12, not as a third call.
        assertEquals(Arrays.asList("onMessage", "onQueued"), calls);
        // The 4-bit 9 and 0 fields are not passed on, and 5 arrives as a byte.
        assertArrayEquals(new Object[] { 3, 2, 1234567890123L, 700, (byte) 5, 300, "Zoë" }, args.get(0));
        StatusSegment page = (StatusSegment) args.get(1)[0];
        assertEquals(700, page.segmentId);
        assertEquals(12, page.statusCode);
        page.refresh();
        // After refresh, the page's single 44-bit record comes back in readPageRecords' order:
        // flag 1, id 701, unused 0, top 20, left 1, type 1, matching what was written.
        assertArrayEquals(new int[] { 1, 701, 0, 20, 1, 1 }, page.getOffsets());
    }

    @Test
    public void socketStartedTwiceOrAgainRightAfterStopRunsOneConnection() throws Exception {
        // Port 0 picks any free port. The 1-second accept timeout turns a missing connection into
        // a SocketTimeoutException instead of a hang.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(1000);
            CommsSocket socket = new CommsSocket();
            socket.onRequest(sys, "127.0.0.1", server.getLocalPort(), server.getLocalPort(), Thread.NORM_PRIORITY);
            socket.start();
            // A second start while already running must not open another connection.
            socket.start();
            Socket first = server.accept();
            Thread.sleep(200);
            socket.stop();
            // Started again right after stop, so the old thread may still be finishing while the
            // new one connects.
            socket.start();
            Socket second = server.accept();
            Thread.sleep(500);
            // one connection each time, and the old thread's end reports no error on the new one
            assertEquals(Arrays.asList("onCodedText", "onCodedText"), calls);
            first.close();
            second.close();
            socket.stop();
        }
    }
}
