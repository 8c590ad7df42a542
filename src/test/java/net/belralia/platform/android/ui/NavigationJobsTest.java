/*
 * Drives HomeActivity with keys, taps, drags and the pop-up menu against a ContentServer serving
 * stubs/pages.txt. It checks both what the screen shows and what the client sent. Every test
 * begins with page 1 on screen. shows reads the screen through FirstPageTest.shown, and sent
 * counts matching Received records, so a test can assert that a page was fetched exactly once.
 */
package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.belralia.client.ClientStateMachine;
import net.belralia.platform.android.waptrick.R;
import net.belralia.stub.ContentServer;
import net.belralia.stub.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Navigation jobs run from HomeActivity against the stand-in: links, back, swipe, scroll, menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationJobsTest {

    private ContentServer server;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        server = new ContentServer(new File("stubs/pages.txt"), 0);
        home = StartApp.launch(server);
        shows(1);
    }

    @After
    public void stop() throws Exception {
        ClientStateMachine.getInstance().disconnect();
        server.close();
    }

    /** Runs the app until it shows the page: header, footer, rows ("?" for a picture). */
    private void shows(int page) throws Exception {
        List<String> text = server.pageText(page), expected = new ArrayList<>(), shown = null;
        for (String s : text) {
            expected.add(s.isEmpty() ? "?" : s);
        }
        // Up to 100 rounds of StartApp.run(100); on failure, the message lists every record the
        // server received.
        for (int i = 0; i < 100 && !expected.equals(shown); i++) {
            StartApp.run(100);
            shown = FirstPageTest.shown(home, text, server.ink(page));
        }
        assertEquals(server.received().toString(), expected, shown);
    }

    /** How many times the client sent tag/code with this first value. */
    private int sent(int tag, int code, int value) {
        int n = 0;
        for (ContentServer.Received r : server.received()) {
            // Only the first value is compared; the rest of the record is ignored.
            n += r.tag == tag && r.code == code && r.values[0] == value ? 1 : 0;
        }
        return n;
    }

    private void key(int code) {
        // A real ACTION_DOWN event is passed here, where other tests pass null.
        home.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All events share down time 0. Moves follow at 10, 20, 30 and 40 in four equal steps, and
        // the up comes at 50. With equal start and end points, as in the tap test, this is a press
        // and release in place.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void linkByKeyThenBackKeyThenLinkByTap() throws Exception {
        assertEquals(1, sent(5, 3, 1)); // the start page is requested once
        key(KeyEvent.KEYCODE_2); // page 1 maps key 2 to page 3
        shows(3);
        assertEquals(1, sent(5, 3, 3));
        key(KeyEvent.KEYCODE_BACK); // page 3 maps back (13) to page 1
        shows(1);
        ListView rows = home.findViewById(R.id.vwContent);
        drag(rows.getChildAt(3), 20, 10, 20, 10); // the "2 Uploads" row's tap area
        shows(3);
    }

    @Test
    public void headerSwipeFollowsTheMapAndScrollAtTheTopIsReported() throws Exception {
        // Drags the list down from y 40 to 200 while it is already at the top.
        drag(home.findViewById(R.id.vwContent), 100, 40, 100, 200);
        StartApp.run(500);
        assertEquals(1, sent(1, 2, 1)); // event 15: tag 1 mode 2 with page 1
        drag(home.findViewById(R.id.vwHeader), 20, 10, 300, 10); // right: key 14 -> page 3
        shows(3);
    }

    @Test
    public void menuKeyOpensThePopUpAndAnItemNavigates() throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        StartApp.run(500);
        PopUpMenuListView menu = home.findViewById(R.id.vwMainViewPopUpMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The pop-up holds three items for page 1.
        assertEquals(3, menu.listView.getCount());
        key(KeyEvent.KEYCODE_DPAD_RIGHT); // page 1 maps right (14) to page 3: not while the pop-up shows
        StartApp.run(500);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(0, sent(5, 3, 3));
        // Position 1 with id 1; no child view is passed.
        menu.listView.performItemClick(null, 1, 1); // "Uploads"
        shows(3);
        assertEquals(1, sent(5, 3, 3));
        assertEquals(View.GONE, menu.getVisibility());
    }
}
