/*
 * Drives HomeActivity against a local ContentServer built from a temporary page file, and also
 * runs the client's threads (FrameLoop, TaskWorker and EventDispatcher) on their own. Tests that
 * start the app go through launch: serve writes the page file and opens the server, StartApp
 * starts the app on it, and await polls until the splash is hidden. After each test, stop
 * disconnects the ClientStateMachine singleton and closes the server, so the next test begins with
 * a new session. The thread tests hold the object's monitor around start and a sleep, so the new
 * thread is parked at a chosen point while the test acts.
 */
package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.belralia.client.ClientStateMachine;
import net.belralia.client.FrameLoop;
import net.belralia.client.SpriteAnimation;
import net.belralia.client.dispatch.TaskWorker;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventDispatcher;
import net.belralia.client.events.EventListener;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.waptrick.R;
import net.belralia.stub.ContentServer;
import net.belralia.stub.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's jobs from HomeActivity against the stand-in: start, external apps, flags and adverts;
 * and the threads under them: the progress animation, the task worker and the session bus.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Set only by serve; it stays null in the thread-only tests, and stop checks for that before
     * tearing down.
     */
    private ContentServer server;

    @After
    public void stop() throws Exception {
        if (server != null) { // the cases without the app start no server
            // getInstance hands back one shared client, so it is disconnected first; otherwise a
            // live session would carry over into the next test.
            ClientStateMachine.getInstance().disconnect();
            server.close();
        }
    }

    /** A stand-in whose start page 1 holds the given lines; page 2 is a plain page. */
    private void serve(String... lines) throws Exception {
        // Each call writes a new temp file. For serve("a") page 1 reads header Home, a, footer
        // Home, and page 2 has only Advert lines. With no lines, String.join gives "" and page 1
        // gets one empty line.
        File pages = File.createTempFile("pages", ".txt");
        Files.writeString(pages.toPath(), "start 1\npage 1\nheader Home\n" + String.join("\n", lines)
                + "\nfooter Home\npage 2\nheader Advert\nfooter Advert\n");
        // Port 0 is passed, and the tests later read the real listening port back with
        // server.port() rather than assuming one.
        server = new ContentServer(pages, 0);
    }

    /** Starts the app on the stand-in and waits for its first page. */
    private HomeActivity launch(String... lines) throws Exception {
        serve(lines);
        // launch returns before the first page is drawn, hence the wait.
        HomeActivity home = StartApp.launch(server);
        await("page not shown", () -> shown(home));
        return home;
    }

    /** Runs the app until get gives neither null nor false. */
    private <T> T await(String what, Supplier<T> get) throws Exception {
        // At most 200 rounds of StartApp.run(50), so a condition that never holds fails instead of
        // hanging.
        for (int i = 0; i < 200; i++) {
            T value = get.get();
            // Any non-null value counts as done unless it is Boolean.FALSE. The same helper
            // therefore waits on booleans, on an Intent appearing or on a matching Received
            // record, and hands that value back.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            StartApp.run(50);
        }
        // The message lists everything the server received, which shows how far the client got.
        throw new AssertionError(what + "; the server got " + server.received());
    }

    /** The first complete render has hidden the splash. */
    private static boolean shown(HomeActivity home) {
        // Both INVISIBLE and GONE count as hidden, since any state other than VISIBLE passes.
        return home.findViewById(R.id.vwSplash).getVisibility() != View.VISIBLE;
    }

    @Test
    public void startShowsSplashAndProgressUntilTheFirstPageIsDrawn() throws Exception {
        serve();
        biNuApp app = (biNuApp) RuntimeEnvironment.getApplication();
        // The chained assignment points both the main and the alternate port at the local server
        // before create, so the connection made during create reaches it.
        app.getConfig().serverPort = app.getConfig().altPort = server.port();
        // Only create is run, so the splash and progress state can be checked before the activity
        // resumes and draws a page.
        ActivityController<HomeActivity> start = Robolectric.buildActivity(HomeActivity.class).create();
        ApplicationContentView view = start.get().findViewById(R.id.vwApplicationContent);
        View splash = view.splashView, progress = view.progressIndicator;
        // The session's events wait on the main looper: run them one by one until a sprite shows.
        for (int i = 0; i < 100 && progress.getLayoutParams().width <= 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The indicator is exactly one loading-animation frame wide.
        assertEquals(view.loadingAnimation.getFrameWidth(), progress.getLayoutParams().width); // connecting
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Finishing the lifecycle lets the first page render; after that the indicator must be
        // GONE, not just invisible.
        start.start().resume().visible();
        await("page not shown", () -> shown(start.get()));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void progressAnimatesAFrameSubmittedJustBeforeTheLoopWaits() throws Exception {
        // Counted down by the loop's refresh callback; the assertion waits up to 2 s for it.
        CountDownLatch refreshed = new CountDownLatch(1);
        FrameLoop loop = new FrameLoop(refreshed::countDown);
        synchronized (loop) { // the loop sees no frame, then waits here for the lock
            loop.start();
            Thread.sleep(200);
            // The frame is submitted while the test still holds the lock and the loop has already
            // found no frame. The loop must pick it up once it gets the monitor rather than wait
            // on the missed submission.
            loop.submitFrame(new SpriteAnimation(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888), 1, 1));
        }
        assertTrue(refreshed.await(2, TimeUnit.SECONDS));
        loop.pause();
    }

    @Test
    public void workerRunsAFailingTaskOnceAndEndsWhenStoppedBeforeItWaits() throws Exception {
        TaskWorker worker = new TaskWorker(Thread.NORM_PRIORITY);
        worker.start();
        // A one-element array, so the lambda can change the count.
        int[] runs = { 0 };
        CountDownLatch next = new CountDownLatch(1);
        // This task would only succeed on its third run. runs[0] staying 1 shows that a task which
        // throws runs once and is not retried, and that the next task still runs.
        worker.enqueue(() -> {
            if (++runs[0] < 3) {
                throw new IllegalStateException("task fails");
            }
        });
        worker.enqueue(next::countDown);
        assertTrue(next.await(2, TimeUnit.SECONDS));
        assertEquals(1, runs[0]);
        worker.stop();
        // Snapshot of the threads before the restart, so the new thread can be found by name among
        // threads that did not exist yet.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread thread;
        synchronized (worker) { // the new thread passes its stopped test, then waits here for the lock
            worker.start();
            Thread.sleep(200);
            // stop is called while the new thread waits for the monitor. Once it gets the lock, it
            // must see the stop and exit rather than wait for work forever.
            worker.stop();
            // get() throws if no new thread named WorkerThread exists, which fails the test.
            thread = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !before.contains(t) && t.getName().equals("WorkerThread")).findFirst().get();
        }
        // The lock is released at the end of the block, and the thread gets 2 s to end.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void busKeepsPostingAfterAListenerThrew() throws Exception {
        EventDispatcher bus = new EventDispatcher("bus", null);
        Semaphore handled = new Semaphore(0);
        bus.addListener(new EventListener() {
            public void handleEvent(Event event) {
                // Only type 1 throws; each type 2 event releases one permit.
                if (event.getType() == 1) {
                    throw new IllegalStateException("listener fails");
                }
                handled.release();
            }

            public boolean accepts(int type) {
                // Accepting every type means the throwing event 1 reaches this listener too.
                return true;
            }
        });
        bus.start();
        // Its result is not checked; only the later posts must succeed.
        bus.post(1, null);
        for (int i = 0; i < 100; i++) { // round the 100-slot ring, past the slot of event 1
            assertTrue(bus.post(2, null));
            // Each post is matched by one handled event within 2 s, so the dispatcher thread
            // survived the exception and kept taking events.
            assertTrue(handled.tryAcquire(2, TimeUnit.SECONDS));
        }
        bus.stop();
    }

    @Test
    public void appSegmentsOpenUrlSetTitleAndStoreCredentials() throws Exception {
        // The test then presses each digit and checks the matching effect: key 1 opens a URL, key
        // 2 sets the title, key 3 saves a user name and secret, key 4 stores an int under pin, and
        // key 9 carries an empty link.
        HomeActivity home = launch("app 1 0 1 Open|http://127.0.0.1/|x|0", "app 2 3 2 Title|Belralia|x|0",
                "app 3 4 3 Save|user|secret|0", "app 4 5 4 Flags|pin|x|3", "app 9 0 9 Empty link||e|0");
        // Credentials and flags both land in the credentials preferences, which are read after
        // each key.
        SharedPreferences credentials = home.getSharedPreferences("credentials", Context.MODE_PRIVATE);
        home.onKeyDown(KeyEvent.KEYCODE_1, null);
        // await returns the started Intent as soon as one is recorded.
        Intent view = await("no URL opened", () -> shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/", view.getDataString());
        home.onKeyDown(KeyEvent.KEYCODE_9, null); // an empty URL opens nothing
        // Gives the app 500 of run time, so any launch would have been recorded before the check.
        StartApp.run(500);
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onKeyDown(KeyEvent.KEYCODE_2, null);
        await("no title", () -> "Belralia".equals(AndroidPlatform.getInstance().getTitle()));
        home.onKeyDown(KeyEvent.KEYCODE_3, null);
        await("no credentials", () -> "secret".equals(credentials.getString("user", null)));
        home.onKeyDown(KeyEvent.KEYCODE_4, null);
        await("no flags", () -> credentials.getInt("pin", 0) == 3);
    }

    @Test
    public void flagsEventPulsesVibratorAndAdvertLinkRequestsAdvertPage() throws Exception {
        HomeActivity home = launch("ads 0 0 1:2:0", "flags 1 0 1 43690", "link 5 1@1 5 Sponsored");
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);
        // 0xAAAA: 500 ms pulses; reset on start cancels the vibrator first. The advert page 2 is
        // requested for a link to page 1 of advert kind 1.
        await("no pulse", () -> shadowOf(vibrator).getMilliseconds() == 500);
        assertTrue(shadowOf(vibrator).isCancelled());
        // Count of records before the key, so only requests made after key 5 are matched.
        int before = server.received().size();
        home.onKeyDown(KeyEvent.KEYCODE_5, null);
        // A tag 5 code 3 record is a page request, and its first value is the page asked for. For
        // this link that is 2, the advert page, not the link's own page 1.
        ContentServer.Received request = await("no page requested", () -> server.received().stream()
                .skip(before).filter(r -> r.tag == 5 && r.code == 3).findFirst().orElse(null));
        assertEquals(2, request.values[0]);
        // Once the advert page arrives, its request carries the link's target page 1.
        ContentServer.Received shown = await("advert not shown", () -> server.received().stream()
                .filter(r -> r.tag == 1 && r.code == 0 && r.values[0] == 2).findFirst().orElse(null));
        assertEquals(1, shown.values[1]);
    }
}
