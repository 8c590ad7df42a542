package net.belralia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.belralia.client.dispatch.Lifecycle;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.storage.StorageSys;
import net.belralia.platform.android.ui.ViewportController;
import net.belralia.shared.BitWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session and the machine joined as HomeActivity joins them (a no-op view stands in for the
 * content view), against a loopback server whose replies the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientStateMachineTest implements EventListener {

    private final List<Event> seen = Collections.synchronizedList(new ArrayList<Event>());
    private ServerSocket server;

    public void handleEvent(Event event) {
        Event copy = new Event();
        copy.setContent(event.getType(), event.getData());
        seen.add(copy);
    }

    public boolean accepts(int type) {
        return type != 12;
    }

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(30000);
        biNuApp app = (biNuApp) RuntimeEnvironment.getApplication();
        app.getConfig().serverPort = app.getConfig().altPort = server.getLocalPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidPlatform platform = new AndroidPlatform(app, activity, app.getConfig());
        ClientConfig config = platform.getSessionState();
        StorageSys storage = new StorageSys(config.toVersionString(), config.networkSpeed, 0L, platform);
        ViewportController viewport = new ViewportController(storage, config.screenHeight, 0, app.getClient());
        ClientSession session = new ClientSession(config, viewport, storage, app.getClient());
        session.handleEvent(this);
        Lifecycle view = new Lifecycle() {
            public void start() { }
            public void stop() { }
            public void pause() { }
            public void resume() { }
        };
        new ClientStateMachine(platform, session, viewport, view, app.getClient()).connect();
    }

    @After
    public void disconnect() throws Exception {
        ClientStateMachine.getInstance().disconnect();
        server.close();
    }

    private List<Integer> types(Integer... only) {
        List<Integer> types = new ArrayList<Integer>();
        synchronized (seen) {
            for (Event event : seen) {
                types.add(event.getType());
            }
        }
        if (only.length > 0) {
            types.retainAll(Arrays.asList(only));
        }
        return types;
    }

    private void await(int type, int count) throws InterruptedException {
        for (int i = 0; i < 400 && Collections.frequency(types(), type) < count; i++) {
            Thread.sleep(20);
        }
        assertTrue("event " + type + " #" + count + " in " + types(), Collections.frequency(types(), type) >= count);
    }

    private static BitWriter bits(int... widthsAndValues) {
        BitWriter w = new BitWriter();
        for (int i = 0; i < widthsAndValues.length; i += 2) {
            w.writeBits(widthsAndValues[i + 1], widthsAndValues[i]);
        }
        return w;
    }

    /** Login reply (nibble 9): code 1, cache policy 3, time, start page, rank, level, no name. */
    private static BitWriter loginReply(int startId) {
        return bits(4, 9, 4, 1, 4, 3, 4, 0, 32, 0, 32, 1, 16, startId, 8, 0, 16, 0, 8, 0);
    }

    /** One connection as the server sees it: preamble and login read, replies written. */
    private static final class Peer {
        final Socket socket;
        final DataInputStream in;
        final boolean resuming;

        Peer(ServerSocket server) throws IOException {
            socket = server.accept();
            socket.setSoTimeout(30000);
            in = new DataInputStream(socket.getInputStream());
            for (int tail = 0; tail != 0x0d0a0d0a; ) {
                tail = (tail << 8) | in.readUnsignedByte();
            }
            byte[] head = new byte[80];
            in.readFully(head);
            resuming = (head[32] & 0x40) != 0;
            int strings = head[25] & 0xff;
            for (int at : new int[] {26, 28, 30, 57, 63, 65, 76, 78}) {
                strings += ((head[at] & 0xff) << 8) | (head[at + 1] & 0xff);
            }
            in.readFully(new byte[strings]);
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII"));
        }

        void send(BitWriter w) throws IOException {
            socket.getOutputStream().write(w.toByteArray());
        }

        /**
         * The next client message: tag 5 gives {5, code, ids...}, tag 4 {4, arg, code}, tag 1
         * {1, mode, key, value}; timings (11), logout, ack and ping are skipped.
         */
        int[] read() throws IOException {
            int b = in.readUnsignedByte();
            switch (b >>> 4) {
            case 1:
                return new int[] {1, (b >> 1) & 3, in.readUnsignedShort(), in.readUnsignedShort()};
            case 4:
                return new int[] {4, (b >> 1) & 7, ((b & 1) << 3) | (in.readUnsignedByte() >>> 5)};
            case 5:
                int[] request = new int[2 + in.readUnsignedByte()];
                request[0] = 5;
                request[1] = (b >> 1) & 7;
                for (int i = 2; i < request.length; i++) {
                    request[i] = in.readUnsignedShort();
                }
                return request;
            case 11:
                in.readUnsignedByte();
                in.readInt();
                in.readFully(new byte[in.readUnsignedByte() * 8]);
                return read();
            case 3:
            case 12:
            case 14:
                return read();
            default:
                throw new AssertionError("unexpected message tag " + (b >>> 4));
            }
        }
    }

    @Test
    public void loginRequestsTheStartPageAndACachedPageIsShownWithoutARequest() throws Exception {
        Peer peer = new Peer(server);
        assertFalse(peer.resuming);
        peer.send(loginReply(21));
        await(8, 1);
        assertEquals(Arrays.asList(4, 6, 7, 8), types(4, 6, 7, 8));
        assertArrayEquals(new int[] {5, 3, 21}, peer.read());

        // page 21 (8/0, not marked visible, so it may be served from the cache) and its end (15)
        BitWriter page = bits(4, 8, 3, 0, 12, 21, 1, 0, 1, 0, 9, 0, 7, 0);
        page.flushBits();
        page.writeBits(15, 4); page.writeBits(0, 3); page.writeBits(21, 12); page.writeBits(0, 5);
        peer.send(page);
        await(80, 1);
        assertEquals(1, peer.read()[0]);

        // the server sends the client to the same page again (11): it is taken from the cache
        peer.send(bits(4, 11, 12, 21, 8, 0));
        await(80, 2);
        int[] next = peer.read();
        assertArrayEquals(new int[] {1, 21}, new int[] {next[0], next[2]});
        assertEquals(Arrays.asList(81), types(81));
    }

    @Test
    public void retryThenReconnectAndPastTheLimitTheErrorEvent() throws Exception {
        Peer first = new Peer(server);
        first.send(loginReply(21));
        assertArrayEquals(new int[] {5, 3, 21}, first.read());

        // an accepted reset (10) for handle 2 starts a retry: the client asks for its status
        first.send(bits(4, 10, 1, 0, 3, 2));
        await(128, 1);
        assertArrayEquals(new int[] {4, 2, 0}, first.read());
        assertTrue(ClientStateMachine.getInstance().isSessionActive());

        // no answer within the heartbeat's 20 s: the recovery reconnects with a resume login
        Peer second = new Peer(server);
        assertTrue(second.resuming);
        second.send(loginReply(21));
        await(8, 2);
        assertFalse(ClientStateMachine.getInstance().isSessionActive());
        assertArrayEquals(new int[] {5, 3, 21}, second.read());

        // the connection drops again within 10 s of the reconnect: error 603, then shut down
        second.socket.close();
        await(-10, 1);
        assertEquals(603, ((Object[]) seen.get(types().indexOf(-10)).getData())[0]);
        await(127, 1);
        assertEquals(Arrays.asList(2), types(2));
    }
}
