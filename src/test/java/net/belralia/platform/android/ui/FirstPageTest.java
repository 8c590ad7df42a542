/*
 * Checks what HomeActivity actually draws by reading pixels rather than view text. Expected
 * strings become pixel sets from ContentServer.glyph, and rendered views become sets of the pixels
 * in the page's ink colour. Both are shifted so their topmost and leftmost points sit at zero
 * before they are compared, which makes the match independent of position. The shown helper is
 * reused by the navigation and recovery tests. NATIVE graphics mode makes the Bitmaps hold really
 * rendered pixels. The last test checks SlotTable on its own.
 */
package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.belralia.platform.android.SlotTable;
import net.belralia.platform.android.waptrick.R;
import net.belralia.stub.ContentServer;
import net.belralia.stub.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstPageTest {

    /** Opaque pixels of s in the stand-in's font, relative to their top-left corner. */
    private static Set<List<Integer>> glyphs(String s) {
        Set<List<Integer>> points = new HashSet<>();
        int x = 0;
        for (char c : s.toCharArray()) {
            // g[0] is the glyph width and pixels start at index 2 in row order, with 3 marking an
            // opaque pixel. For width 3, index 7 gives (7-2)%3=2 and (7-2)/3=1, so the point is
            // (x+2, 1).
            int[] g = ContentServer.glyph(c);
            for (int i = 2; i < g.length; i++) {
                if (g[i] == 3) {
                    points.add(List.of(x + (i - 2) % g[0], (i - 2) / g[0]));
                }
            }
            // Glyphs sit side by side with no gap, each advancing x by its own width.
            x += g[0];
        }
        return normalised(points);
    }

    /** Pixels of the ink colour in a rendered picture, relative to their top-left corner. */
    private static Set<List<Integer>> inked(Bitmap picture, int ink) {
        Set<List<Integer>> points = new HashSet<>();
        // A null picture gives an empty set, which matches no non-empty candidate.
        if (picture != null) {
            int w = picture.getWidth();
            int[] pixels = new int[w * picture.getHeight()];
            picture.getPixels(pixels, 0, w, 0, 0, w, picture.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                // Only exact ARGB matches count, so blended edge pixels of other values are left
                // out.
                if (pixels[i] == ink) {
                    points.add(List.of(i % w, i / w));
                }
            }
        }
        return normalised(points);
    }

    private static Set<List<Integer>> normalised(Set<List<Integer>> points) {
        // For example, {(5,3),(7,4)} becomes {(0,0),(2,1)}. For an empty set the minimum stays at
        // MAX_VALUE, but nothing is shifted and the result is empty.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE;
        for (List<Integer> p : points) {
            x0 = Math.min(x0, p.get(0));
            y0 = Math.min(y0, p.get(1));
        }
        Set<List<Integer>> out = new HashSet<>();
        for (List<Integer> p : points) {
            out.add(List.of(p.get(0) - x0, p.get(1) - y0));
        }
        return out;
    }

    /** The header, footer and list rows as read from the screen: the text each shows, or "?". */
    static List<String> shown(HomeActivity activity, List<String> candidates, int ink) {
        List<Bitmap> pictures = new ArrayList<>();
        pictures.add(StartApp.picture(activity.findViewById(R.id.vwHeader)));
        pictures.add(StartApp.picture(activity.findViewById(R.id.vwFooter)));
        ListView list = activity.findViewById(R.id.vwContent);
        for (int i = 0; i < list.getChildCount(); i++) {
            pictures.add(StartApp.picture(list.getChildAt(i)));
        }
        List<String> shown = new ArrayList<>();
        for (Bitmap picture : pictures) {
            Set<List<Integer>> ink0 = inked(picture, ink);
            String text = "?";
            for (String s : candidates) {
                // Empty candidates are skipped, and if several match, the last one wins. A picture
                // row matches no text and stays "?", which is what callers expect for it.
                if (!s.isEmpty() && glyphs(s).equals(ink0)) {
                    text = s;
                }
            }
            shown.add(text);
        }
        return shown;
    }

    @Test
    public void firstPageShowsHeaderTextAndFooterOfThePageFile() throws Exception {
        // try-with-resources closes the server even when the assertion fails.
        try (ContentServer server = new ContentServer(new File("stubs/pages.txt"), 0)) {
            HomeActivity activity = StartApp.launch(server);
            int page = server.startPage();
            List<String> text = server.pageText(page);
            // header, footer, then the list rows; a picture row shows no text
            List<String> expected = new ArrayList<>();
            for (String s : text) {
                expected.add(s.isEmpty() ? "?" : s);
            }
            List<String> shown = null;
            // Polls up to 200 rounds and stops as soon as the screen reads as expected;
            // assertEquals then reports the last reading.
            for (int i = 0; i < 200 && !expected.equals(shown); i++) {
                StartApp.run(100);
                shown = shown(activity, text, server.ink(page));
            }
            assertEquals(expected, shown);
        }
    }

    /** Colours on the screen of a page with a picture in mode 0 and one in mode 1 (PNG). */
    @Test
    public void picturesInModeZeroAndModeOneShowTheirColours() throws Exception {
        File dir = Files.createTempDirectory("pages").toFile();
        // Mode 0 pixels have 3-bit channels and are drawn through RGB 565: red 7, green 3, blue 0
        // shows as 0xFF6D00 exactly.
        List<Integer> colours = List.of(0xFFFF6D00, 0xFF2060C0);
        for (int i = 0; i < 2; i++) {
            // Solid 12×12 PNGs, one per colour: 0.png is used by the pixels line and 1.png by the
            // image line.
            BufferedImage png = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
            for (int p = 0; p < 144; p++) {
                png.setRGB(p % 12, p / 12, colours.get(i));
            }
            ImageIO.write(png, "png", new File(dir, i + ".png"));
        }
        File pages = new File(dir, "pages.txt");
        Files.writeString(pages.toPath(), "start 1\npage 1\npixels 0.png\nimage 1.png\n");
        try (ContentServer server = new ContentServer(pages, 0)) {
            HomeActivity activity = StartApp.launch(server);
            Set<Integer> shown = new HashSet<>();
            // Each round draws the whole decor view and collects every distinct pixel value. The
            // set is cleared each round, so both colours must be on screen in the same frame.
            for (int i = 0; i < 200 && !shown.containsAll(colours); i++) {
                StartApp.run(100);
                View root = activity.getWindow().getDecorView();
                Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                        Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(screen));
                int[] pixels = new int[screen.getWidth() * screen.getHeight()];
                screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(),
                        screen.getHeight());
                shown.clear();
                for (int p : pixels) {
                    shown.add(p);
                }
            }
            assertTrue(shown.toString(), shown.containsAll(colours));
        }
    }

    @Test
    public void anIdAcquiredAgainAfterItsReportIsReportedAgainOnceTheTimeoutPasses() {
        SlotTable table = new SlotTable(true, 60000); // expiring, as the glyph and dictionary caches use it
        short[] ids = new short[4];
        int[] count = new int[1];
        // The first collect, at time 0, comes between the two acquires of id 7.
        table.acquire(7);
        table.collectReady(ids, count, 0);
        table.acquire(7);
        // At the current time the re-acquired id is not reported again, so count stays 0.
        table.collectReady(ids, count, System.currentTimeMillis());
        assertEquals(0, count[0]);
        // 60000 ms later, the timeout given to the constructor has passed, and 7 is reported once.
        table.collectReady(ids, count, System.currentTimeMillis() + 60000);
        assertEquals(1, count[0]);
        assertEquals(7, ids[0]);
    }
}
