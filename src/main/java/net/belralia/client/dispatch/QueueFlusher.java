/*
 * Drains the action queue on the worker thread and sends each non-empty batch to its matching
 * DisplayHandler write method, in a fixed order: moves, hits, spawns, effects. The queue is the
 * handler's renderer, fetched once in the constructor.
 */
package net.belralia.client.dispatch;

import net.belralia.client.DisplayHandler;
import net.belralia.client.RuntimeStats;

/**
 * Task that drains the four kinds of pending updates from the
 * {@link ActionQueue} and passes each non-empty batch to the
 * {@link DisplayHandler}.
 */
public final class QueueFlusher implements Task {

    private DisplayHandler session;
    private ActionQueue queue;
    /**
     * A one-slot out-parameter shared by every drain; each count is read before the next drain
     * overwrites it.
     */
    private int[] counts;

    public QueueFlusher(DisplayHandler session) {
        this.session = session;
        this.queue = session.getRenderer();
        counts = new int[1];
    }

    @Override
    public final void execute() {
        try {
            if (!queue.isReady()) {
                return;
            }

            // All four drains get the same timestamp.
            long timestamp = System.currentTimeMillis();

            short[] payload = queue.drainMoves(counts, timestamp);
            int count = counts[0];

            if (count != 0) {
                // hitCount adds up all four kinds: 3 moves and 2 effects add 5.
                RuntimeStats.hitCount += count;
                session.writeShortsAt(count, payload);
            }

            payload = queue.drainHits(counts, timestamp);
            count = counts[0];

            if (count != 0) {
                RuntimeStats.hitCount += count;
                session.mergeShorts(count, payload);
            }

            payload = queue.drainSpawns(counts, timestamp);
            count = counts[0];

            if (count != 0) {
                RuntimeStats.hitCount += count;
                session.writeShorts(count, payload);
            }

            payload = queue.drainEffects(counts, timestamp);
            count = counts[0];

            if (count != 0) {
                RuntimeStats.hitCount += count;
                session.updateShorts(count, payload);
            }
        } catch (Throwable th) {
            // A failure skips the drains that follow it in this run.
            session.onChanged(-1, th);
        }
    }
}
