package net.belralia.platform.android.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
            int[] g = ContentServer.glyph(c);
            for (int i = 2; i < g.length; i++) {
                if (g[i] == 3) {
                    points.add(List.of(x + (i - 2) % g[0], (i - 2) / g[0]));
                }
            }
            x += g[0];
        }
        return normalised(points);
    }

    /** Pixels of the ink colour in a rendered picture, relative to their top-left corner. */
    private static Set<List<Integer>> inked(Bitmap picture, int ink) {
        Set<List<Integer>> points = new HashSet<>();
        if (picture != null) {
            int w = picture.getWidth();
            int[] pixels = new int[w * picture.getHeight()];
            picture.getPixels(pixels, 0, w, 0, 0, w, picture.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == ink) {
                    points.add(List.of(i % w, i / w));
                }
            }
        }
        return normalised(points);
    }

    private static Set<List<Integer>> normalised(Set<List<Integer>> points) {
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
            for (int i = 0; i < 200 && !expected.equals(shown); i++) {
                StartApp.run(100);
                shown = shown(activity, text, server.ink(page));
            }
            assertEquals(expected, shown);
        }
    }
}
