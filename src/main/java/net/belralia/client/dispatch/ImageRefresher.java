package net.belralia.client.dispatch;

import net.belralia.client.DisplayHandler;
import net.belralia.client.RingCache;
import net.belralia.client.SpriteImage;

/**
 * Task that decodes the {@link SpriteImage}s waiting in the pool and passes the
 * successfully decoded ones to the {@link DisplayHandler}.
 */
public final class ImageRefresher implements Task {

    private DisplayHandler session;
    private RingCache pool;
    private int[] counts;

    public ImageRefresher(DisplayHandler session) {
        this.session = session;
        pool = new RingCache(2);
        counts = new int[1];
    }

    @Override
    public final void execute() {
        try {
            SpriteImage[] batch = collectReady(counts);

            // counts[0] is the number of decoded images. The array can end in null slots where
            // decoding failed.
            if (batch != null && counts[0] > 0) {
                session.onChanged(14, batch);
            }
        } catch (Throwable th) {
            session.onChanged(-1, th);
        }
    }

    /** Puts an image into the pool; it is dropped when the pool is full. */
    public final void add(SpriteImage image) {
        synchronized (pool) {
            pool.put(image.id, -1, image);
        }
    }

    public final void clearPool() {
        synchronized (pool) {
            pool.clear();
        }
    }

    private SpriteImage[] collectReady(int[] outCount) {
        int capacity = 0;
        int pos = 0;

        SpriteImage[] images = null;

        // Decoding happens under the pool lock, so clearPool() blocks until the batch is done.
        synchronized (pool) {
            capacity = pool.size();

            if (capacity != 0) {
                // Sized to the pool before decoding, so the array length can exceed the decoded
                // count.
                images = new SpriteImage[capacity];

                while (!pool.isEmpty()) {
                    SpriteImage image = (SpriteImage) pool.poll();

                    // Images that fail or were already decoded are dropped, not queued again.
                    if (image != null && image.inflate()) {
                        images[pos++] = image;
                    }
                }
            }
        }

        outCount[0] = pos;
        return images;
    }
}
