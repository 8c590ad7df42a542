package net.belralia.client.dispatch;

import net.belralia.client.DisplayHandler;
import net.belralia.client.Segment;
import net.belralia.client.ViewState;
import net.belralia.client.events.EventListener;

/**
 * Queue of pending updates that {@link QueueFlusher} drains and
 * {@link EventDispatcher} queries.
 */
public interface ActionQueue extends EventListener {

    /**
     * Binds the queue to a specific {@link DisplayHandler}.
     *
     * @param session the handler to attach to.
     */
    void bind(DisplayHandler session);

    /**
     * @return {@code true} when the queue has anything to drain.
     */
    boolean isReady();

    /**
     * Checks the given cursor state and fills in its target.
     *
     * @return {@code true} if the cursor should be dispatched.
     */
    boolean accept(ViewState state);

    /**
     * Drains the queued "motion" updates.
     *
     * @param outCount receives the count of items drained.
     * @param stamp current timestamp.
     * @return the drained items.
     */
    short[] drainMoves(int[] outCount, long stamp);

    /**
     * Clears the queue.
     */
    void clear();

    /**
     * Drains the queued "hits".
     */
    short[] drainHits(int[] outCount, long stamp);

    /**
     * Drains the queued "spawn" updates.
     */
    short[] drainSpawns(int[] outCount, long stamp);

    /**
     * Drains the queued "effect" updates.
     */
    short[] drainEffects(int[] outCount, long stamp);

    /**
     * Checks the given cursor state for a key press and fills in its target.
     *
     * @return {@code true} if the cursor should be dispatched.
     */
    boolean validate(ViewState state);

    /**
     * Returns the entity with the given id, or {@code null} if there is none.
     */
    Segment getEntity(int id);
}
