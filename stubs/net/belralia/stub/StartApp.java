/*
 * Launches HomeActivity under Robolectric against a ContentServer and polls in 100 ms steps, at
 * most 300 times, until drawn reports that the header, the footer and every list row hold a
 * visible bitmap and that the splash is hidden. It then waits one more second, draws the decor
 * view into a PNG and prints the file's path, flagged when the page is still incomplete.
 */
package net.belralia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.ui.HomeActivity;
import net.belralia.platform.android.waptrick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in content server on a free local port with
 * stubs/pages.txt, HomeActivity under Robolectric pointed at it; once the first page is drawn, a
 * screenshot goes to target/screenshot.png (or -Dscreenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Points the app at the server and starts HomeActivity. */
    public static HomeActivity launch(ContentServer server) {
        biNuApp app = (biNuApp) RuntimeEnvironment.getApplication();
        app.getConfig().serverPort = server.port();
        app.getConfig().altPort = server.port();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Runs the main looper and lets the app's threads work for about ms milliseconds. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static Bitmap picture(View view) {
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        return null;
    }

    /** True once the splash is gone (first complete render) and header, footer, rows show pictures. */
    public static boolean drawn(HomeActivity activity) {
        ListView list = activity.findViewById(R.id.vwContent);
        boolean rows = list.getChildCount() > 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows &= picture(list.getChildAt(i)) != null;
        }
        return rows && picture(activity.findViewById(R.id.vwHeader)) != null
                && picture(activity.findViewById(R.id.vwFooter)) != null
                && activity.findViewById(R.id.vwSplash).getVisibility() != View.VISIBLE;
    }

    @Test
    public void start() throws Exception {
        try (ContentServer server = new ContentServer(new File("stubs/pages.txt"), 0)) {
            HomeActivity activity = launch(server);
            for (int i = 0; i < 300 && !drawn(activity); i++) {
                run(100);
            }
            run(1000);
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath()
                    + (drawn(activity) ? "" : " (page not complete)"));
        }
    }
}
