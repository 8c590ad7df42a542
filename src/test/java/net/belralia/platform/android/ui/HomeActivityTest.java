/*
 * Starts HomeActivity against a bare loopback ServerSocket on a free port, which takes the
 * connection but never answers. It checks that the app dials the configured port and how key
 * presses are routed. Both ports are set before setup() builds the activity, and teardown
 * disconnects the shared client before closing the socket.
 */
package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.belralia.client.ClientStateMachine;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.biNuApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Stands where the content server would be; it takes the connection and never answers. */
    private ServerSocket server;
    private HomeActivity activity;

    @Before
    public void startHome() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 5 s, so the connect test fails rather than hangs if the app never
        // dials.
        server.setSoTimeout(5000);
        biNuApp app = (biNuApp) RuntimeEnvironment.getApplication();
        app.getConfig().serverPort = server.getLocalPort();
        app.getConfig().altPort = server.getLocalPort();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        ClientStateMachine.getInstance().disconnect();
        server.close();
    }

    @Test
    public void startConnectsToTheConfiguredHostAndPort() throws Exception {
        Socket client = server.accept();
        client.close();
    }

    @Test
    public void keysMapToClientKeysAndUnmappedKeysAreLeftToTheSystem() {
        assertEquals(9, AndroidPlatform.mapKeyCode(KeyEvent.KEYCODE_9));
        // false leaves the key to the system; BACK returns true because the app consumes it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }
}
