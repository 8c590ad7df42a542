package net.belralia.client.dispatch;

/**
 * Single-shot unit of work executed by a {@link TaskWorker}.
 *
 * <p>A task is queued via {@link TaskWorker#enqueue(Task)} and run on the
 * worker thread.
 */
public interface Task {

    /**
     * Runs the work to completion.
     */
    void execute();
}
