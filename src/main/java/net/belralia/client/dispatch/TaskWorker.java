package net.belralia.client.dispatch;

/**
 * Worker thread that runs {@link Task}s held in a five-slot array. Tasks are
 * run from the lowest occupied slot first, on a thread with the given
 * {@link #priority}.
 */
public final class TaskWorker implements Runnable {

    private int priority;
    private Thread thread;
    private Task[] tasks;
    private volatile boolean stopped;
    private int pending;

    public TaskWorker(int priority) {
        this.priority = priority;
        stopped = true;
        tasks = new Task[5];
    }

    /**
     * Starts a new worker thread if the worker is stopped.
     */
    public final void start() {
        if (stopped) {
            stopped = false;
            // Previous slots were already cleared by stop().
            pending = 0;
            thread = new Thread(this, "WorkerThread");
            thread.setPriority(priority);
            thread.start();
        }
    }

    /**
     * Puts a task into a free slot, if one is found, and wakes the worker.
     */
    public final void enqueue(Task task) {
        synchronized (this) {
            int idx = tasks.length - 1;
            int bestIndex = -1;

            // Scans from the top for a free slot directly after an occupied one, or slot 0.
            // Example: [A,_,C,D,E] fills slot 1. When all five slots are full the task is dropped,
            // but the worker is still notified.
            for (; idx >= 0; idx--) {
                if (tasks[idx] == null) {
                    if (idx == 0) {
                        bestIndex = 0;
                    } else if (tasks[idx - 1] != null) {
                        bestIndex = idx;
                    }

                    if (bestIndex != -1) {
                        break;
                    }
                }
            }

            if (bestIndex != -1) {
                tasks[bestIndex] = task;
                pending++;
            }

            notify();
        }
    }

    /**
     * Stops the worker and clears any queued tasks.
     */
    public final void stop() {
        // Set before notifying, so the woken thread sees it and leaves its loop.
        stopped = true;

        try {
            synchronized (this) {
                notify();
            }

            // Waits for the monitor, so slots are cleared only after the worker finishes its
            // current run of tasks.
            synchronized (this) {
                for (int i = 0; i < tasks.length; i++) {
                    tasks[i] = null;
                }

                pending = 0;
            }
        } catch (Exception _ex) {
        } finally {
            thread = null;
        }
    }

    @Override
    public final void run() {
        while (!stopped) {
            synchronized (this) {
                // Tasks run while holding the monitor, so enqueue() callers block until every
                // pending task has run.
                while (pending > 0) {
                    try {
                        int best = -1;

                        // The lowest occupied slot runs first.
                        for (int k = 0; k < tasks.length; k++) {
                            if (tasks[k] != null) {
                                best = k;
                                break;
                            }
                        }

                        // The slot is freed before the task runs, so a task that throws is not
                        // run again.
                        if (best != -1) {
                            Task task = tasks[best];
                            tasks[best] = null;
                            pending--;
                            task.execute();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError _mx) {
                    }
                }

                try {
                    // The pending check and wait share the monitor with enqueue(), so a notify
                    // cannot arrive between them and be lost. stop() sets stopped before it takes
                    // the monitor to notify, so a stop since the loop's test is seen here.
                    if (!stopped) {
                        wait();
                    }
                } catch (InterruptedException _ex) {
                }
            }
        }
    }
}
