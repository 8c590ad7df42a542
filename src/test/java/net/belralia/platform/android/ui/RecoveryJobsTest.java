/*
 * Checks how HomeActivity recovers when its connection to a ContentServer serving stubs/pages.txt
 * drops or goes silent: cached pages, resuming the session, the progress sprites, and when
 * ErrorActivity starts with which error code. Each test opens its own server in a try block, and
 * stop disconnects the shared client afterwards. Helpers read state from the screen. sprite
 * compares the drawn progress indicator with the ld and fd icons, shows reads page text through
 * FirstPageTest.shown, and sent counts requests and cache shows after a mark in the received list.
 */
package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.belralia.client.ClientStateMachine;
import net.belralia.platform.android.ErrorActivity;
import net.belralia.platform.android.IconLoader;
import net.belralia.platform.android.waptrick.R;
import net.belralia.stub.ContentServer;
import net.belralia.stub.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Recovery jobs, run from HomeActivity against the stand-in: cache and resume, a silent server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecoveryJobsTest {

    private HomeActivity activity;

    @After
    public void stop() {
        ClientStateMachine.getInstance().disconnect();
    }

    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // Never fails by itself: after ms in steps of 100 it just returns, and the caller's
        // assertion reports the state.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            StartApp.run(100);
        }
    }

    private void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** What the progress indicator shows: "ld", "fd", "" when hidden, "?" for another sprite. */
    private String sprite() {
        View view = activity.findViewById(R.id.vwMainViewProgressIndicator);
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A fixed 60×20 canvas: an icon matches only if its bitmap has that size and the same
        // pixels; otherwise the result is "?".
        Bitmap shown = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        Resources res = activity.getResources();
        return pixels(shown).equals(pixels(IconLoader.loadLdIcon(res))) ? "ld"
                : pixels(shown).equals(pixels(IconLoader.loadFdIcon(res))) ? "fd" : "?";
    }

    private static List<Integer> pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return Arrays.stream(p).boxed().toList();
    }

    /** The page's header, footer and rows as read from the screen equal the page file's text. */
    private boolean shows(ContentServer server, int page) {
        List<String> expected = new ArrayList<>();
        for (String s : server.pageText(page)) {
            expected.add(s.isEmpty() ? "?" : s);
        }
        return expected.equals(
                FirstPageTest.shown(activity, server.pageText(page), server.ink(page)));
    }

    /** Since index from: requests of the page (tag 5/3), and its shows from the cache (tag 1/0). */
    private static int[] sent(ContentServer server, int page, int from) {
        int[] n = new int[2];
        List<ContentServer.Received> all = server.received();
        // Only records from index from onward count, so earlier traffic for the same page is
        // excluded.
        for (ContentServer.Received r : all.subList(from, all.size())) {
            n[0] += r.tag == 5 && r.code == 3 && r.values[0] == page ? 1 : 0;
            n[1] += r.tag == 1 && r.code == 0 && r.values[0] == page ? 1 : 0;
        }
        return n;
    }

    @Test
    public void cachedPageIsShownWithoutARequestAndAgainAfterAResumeButASecondDropSoonAfterIs603()
            throws Exception {
        try (ContentServer server = new ContentServer(new File("stubs/pages.txt"), 0)) {
            activity = StartApp.launch(server);
            await(() -> shows(server, 1), 20000);
            // Taken once page 1 is up, so its first fetch is not counted.
            int mark = server.received().size();
            key(KeyEvent.KEYCODE_2); // to page 3, then back home: page 1 comes from the cache
            await(() -> shows(server, 3), 5000);
            key(KeyEvent.KEYCODE_BACK);
            await(() -> shows(server, 1) && sent(server, 1, mark)[1] > 0, 5000);
            assertTrue(shows(server, 1));
            // [0, 1] means no new request for page 1 and one show from the cache.
            assertEquals("[0, 1]", Arrays.toString(sent(server, 1, mark)));

            key(KeyEvent.KEYCODE_2); // page 3 again, then the connection drops
            await(() -> shows(server, 3), 5000);
            // Records after this mark belong to the reconnect.
            int drop = server.received().size();
            server.drop();
            await(() -> shows(server, 1) && sent(server, 1, drop)[1] > 0, 5000);
            List<ContentServer.Received> after = server.received();
            int login = drop;
            // Walks to the first tag 2 record after the drop, which is the reconnect's login.
            while (after.get(login).tag != 2) {
                login++;
            }
            assertEquals(1, after.get(login).values[6]); // resuming
            assertTrue(shows(server, 1));
            // No request for page 1 after the drop, so it came from the cache.
            assertEquals(0, sent(server, 1, drop)[0]);

            // a second drop within 10 s of the reconnect is not retried: error 603
            server.drop();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
            Intent error = shadowOf(activity).getNextStartedActivity();
            assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
            assertEquals(603, error.getIntExtra("ERROR_CODE", 0));
            // Two logins in all, the first start and the resume; the second drop made none.
            assertEquals(2, server.received().stream().filter(r -> r.tag == 2).count());

            // the next start's login says that pages were drawn after the resume ("cache not
            // changed" 0)
            ClientStateMachine.getInstance().disconnect();
            activity = StartApp.launch(server);
            await(() -> server.received().stream().filter(r -> r.tag == 2).count() > 2, 5000);
            // Skips the first two logins to read the one from the new launch.
            assertEquals(0, server.received().stream().filter(r -> r.tag == 2).skip(2).findFirst()
                    .get().values[8]);
        }
    }

    @Test
    public void silentServerShowsRetryAndErrorThenReconnectsAndPastTheLimitTheErrorScreenOpens()
            throws Exception {
        try (ContentServer server = new ContentServer(new File("stubs/pages.txt"), 0)) {
            activity = StartApp.launch(server);
            // Waits for the first drawn page before the server falls silent.
            await(() -> StartApp.drawn(activity), 20000);
            server.silence();
            // a refresh (key 7: 72, then 73 after 20 s), then three page requests (key 2: 81, then
            // 82): the third timeout reconnects, and the reconnect finds no server
            int[] digits = { 7, 2, 2, 2 };
            for (int i = 0; i < digits.length; i++) {
                key(KeyEvent.KEYCODE_0 + digits[i]);
                // Each key must bring up the ld sprite within 2 s.
                await(() -> sprite().equals("ld"), 2000);
                assertEquals("ld", sprite());
                // For the first three keys the sprite must change to fd once the timeout passes;
                // the fourth key's timeout ends in the reconnect instead.
                if (i < 3) {
                    await(() -> !sprite().equals("ld"), 25000);
                    assertEquals("fd", sprite());
                }
            }
            await(() -> shadowOf(activity).peekNextStartedActivity() != null, 25000);
            Intent error = shadowOf(activity).getNextStartedActivity();
            assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
            // A silent server ends in 601, where a second quick drop in the other test gives 603.
            assertEquals(601, error.getIntExtra("ERROR_CODE", 0));
        }
    }
}
