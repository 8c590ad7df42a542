/*
 * Keeps one frame index into a grid of frames on a single bitmap. nextFrame advances the index,
 * wrapping at the frame count, and draw copies that cell to the canvas's top-left corner. draw
 * reads the volatile index once, so both coordinates come from the same frame even if another
 * thread steps it meanwhile. The static helpers turn a Uri into a File, going through the content
 * resolver for content: Uris.
 */
package net.belralia.client;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Animation cut from one sheet of equal frames, left to right and then top to bottom. FrameLoop
 * steps it on its own thread and the view draws it on the UI thread. Also holds the file helpers
 * of the upload screens.
 */
public final class SpriteAnimation {

    private Bitmap sheet;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int frameCount;
    private volatile int frame;

    public SpriteAnimation(Bitmap sheet, int frameWidth, int frameHeight) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Math.max keeps at least one column and one row even when the sheet is smaller than a
        // frame, so frameCount is never 0. Example: a 256×64 sheet of 64×32 frames gives 4
        // columns, 2 rows and 8 frames.
        columns = Math.max(1, sheet.getWidth() / frameWidth);
        frameCount = columns * Math.max(1, sheet.getHeight() / frameHeight);
    }

    public final int getFrameWidth() {
        return frameWidth;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    public final void nextFrame() {
        // With 8 frames, frame 7 is followed by frame 0.
        frame = (frame + 1) % frameCount;
    }

    public final void draw(Canvas canvas) {
        int current = frame;
        // Example: frame 5 with 4 columns is cut from x = frameWidth and y = frameHeight.
        int x = (current % columns) * frameWidth;
        int y = (current / columns) * frameHeight;
        canvas.drawBitmap(sheet, new Rect(x, y, x + frameWidth, y + frameHeight),
                new Rect(0, 0, frameWidth, frameHeight), null);
    }

    /**
     * The file a file: Uri (or a bare path) names, or null for any other scheme.
     */
    public static File fileFromUri(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equals(scheme)) {
            return null;
        }
        return new File(uri.getPath());
    }

    /**
     * A content: Uri is looked up through the activity's content resolver; any other Uri is
     * passed to fileFromUri. Null when no file is found.
     */
    public static File resolveFile(Uri uri, Activity activity) {
        if (!"content".equals(uri.getScheme())) {
            return fileFromUri(uri);
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // DATA is the only column requested, so it is at index 0.
                path = cursor.getString(0);
            }
            // The cursor is closed even when no row matched.
            cursor.close();
        }
        return path != null ? new File(path) : null;
    }

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
