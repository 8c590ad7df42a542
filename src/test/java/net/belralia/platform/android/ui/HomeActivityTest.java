package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.belralia.client.ClientConfig;
import net.belralia.client.ClientSession;
import net.belralia.client.ClientStateMachine;
import net.belralia.client.events.Event;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.ErrorActivity;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.waptrick.R;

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

    private static Event event(int type, Object data) {
        Event event = new Event();
        event.setContent(type, data);
        return event;
    }

    private ApplicationContentView contentView() {
        return (ApplicationContentView) activity.findViewById(R.id.vwApplicationContent);
    }

    @Test
    public void startBuildsSessionFromSettingsAndConnects() throws Exception {
        ClientConfig state = AndroidPlatform.getInstance().getSessionState();
        assertEquals("127.0.0.1", state.locale);
        assertEquals(server.getLocalPort(), state.portNumber);
        assertEquals("net.belralia.platform.android.CommsSocket", state.userName);
        assertTrue(state.availableMemory >= 1 && state.availableMemory <= 10);
        assertTrue(state.networkSpeed >= 1 && state.networkSpeed <= 10);
        assertTrue(state.screenWidth > 0 && state.screenHeight > 0);

        assertSame(AndroidPlatform.getInstance(), ClientStateMachine.getInstance().getRuntime());
        assertNotNull(ClientSession.getInstance());
        ApplicationContentView view = contentView();
        assertEquals(View.VISIBLE, view.splashView.getVisibility());

        // The session's socket reaches the configured host and port.
        Socket client = server.accept();
        client.close();
    }

    @Test
    public void errorEventOpensErrorScreenWithCodeAndMessage() {
        activity.handleEvent(event(-9, new Object[] {Integer.valueOf(602), "server says no"}));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(602, next.getIntExtra("ERROR_CODE", 0));
        assertEquals("server says no", next.getStringExtra("ERROR_MESSAGE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentEventsDriveSplashAndProgressIndicator() {
        // The tasks run here rather than through the main looper, where the live session posts
        // its own events.
        ApplicationContentView view = contentView();
        View splash = view.splashView;

        // Each state shows its own sprite, one frame in size: conn 68, pg 105, ld 60 wide.
        int[][] states = {{1, 68}, {6, 105}, {81, 60}};
        for (int[] s : states) {
            new ContentEventTask(view, event(s[0], null)).run();
            assertEquals(View.VISIBLE, view.progressIndicator.getVisibility());
            assertEquals(s[0] + "", s[1], view.progressIndicator.getLayoutParams().width);
        }
        new ContentEventTask(view, event(85, null)).run();
        assertEquals(View.GONE, view.progressIndicator.getVisibility());

        // The first complete render hides the splash.
        new ContentEventTask(view, event(10, null)).run();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void keysMapToClientKeysAndUnmappedKeysAreLeftToTheSystem() {
        int[][] keys = {
            {KeyEvent.KEYCODE_0, 0}, {KeyEvent.KEYCODE_9, 9}, {KeyEvent.KEYCODE_STAR, 10},
            {KeyEvent.KEYCODE_POUND, 11}, {KeyEvent.KEYCODE_MENU, 12}, {KeyEvent.KEYCODE_BACK, 13},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 14}, {KeyEvent.KEYCODE_DPAD_LEFT, 15},
            {KeyEvent.KEYCODE_DPAD_DOWN, 16}, {KeyEvent.KEYCODE_DPAD_UP, 17},
            {KeyEvent.KEYCODE_DPAD_CENTER, 18}, {KeyEvent.KEYCODE_ENTER, 18},
            {KeyEvent.KEYCODE_CAMERA, 99}};
        for (int[] k : keys) {
            assertEquals(KeyEvent.keyCodeToString(k[0]), k[1], AndroidPlatform.mapErrorCode(k[0]));
        }
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, null));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }
}
