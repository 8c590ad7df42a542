package net.belralia.client;

/**
 * Thread that advances the submitted animation and refreshes the view while a
 * frame is pending.
 */
public final class FrameLoop implements Runnable {

    /**
     * Stays true until start(); while it is true, run() exits at its next check.
     */
    private volatile boolean stopped;
    private Thread thread;
    private volatile boolean frameReady;
    private long frameStartMillis;
    private long lastFrameMillis;
    private SpriteAnimation frame;
    private Refreshable scene;

    public FrameLoop(Refreshable refreshable) {
        stopped = true;
        frameReady = false;
        scene = refreshable;
    }

    public final void start() {
        // Does nothing while the loop is running, so only one animation thread is ever created at
        // a time.
        if (stopped) {
            thread = new Thread(this, "AnimationThread");
            thread.setPriority(Thread.NORM_PRIORITY);
            stopped = false;
            frameReady = false;
            thread.start();
        }
    }

    public final synchronized void submitFrame(SpriteAnimation anim) {
        frame = anim;
        frameStartMillis = System.currentTimeMillis();
        // -1 marks "no step yet", so the first step is timed from submission rather than from an
        // older step.
        lastFrameMillis = -1L;
        frameReady = true;
        // Called while holding the monitor that run() waits on, so the wakeup reaches a thread
        // parked in wait().
        notify();
    }

    /**
     * Does not notify. The loop finishes its current step and then waits for the next
     * submitFrame().
     */
    public final void pause() {
        frameReady = false;
    }

    // Waits until a frame is submitted, keeps at least 40 ms between frame
    // steps and pauses 100 ms after each refresh until stopped.
    @Override
    public final void run() {
        do {
            if (stopped) {
                return;
            }
            try {
                do {
                    if (!frameReady) {
                        // Tested again under the lock that submitFrame notifies with, so a frame
                        // submitted since the test above is not missed.
                        synchronized (this) {
                            if (!frameReady) {
                                wait();
                            }
                        }
                        // In a do-while, continue jumps to the !stopped test, so the loop
                        // re-checks frameReady after waking.
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    long logicalNow = now - frameStartMillis;
                    // After the first step the 40 ms gap is measured between steps. Example: last
                    // step at 1000, now 1015, so it sleeps 25 ms.
                    if (lastFrameMillis != -1L) {
                        logicalNow = now - lastFrameMillis;
                    }
                    if (logicalNow < 40L) {
                        try {
                            Thread.sleep(40L - logicalNow);
                        } catch (Exception _ex) {
                        }
                    }
                    lastFrameMillis = System.currentTimeMillis();
                    frame.nextFrame();
                    scene.refresh();
                    if (stopped) {
                        return;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException _ex) {
                    }
                } while (!stopped);
                return;
            } catch (OutOfMemoryError _ex) {
                if (stopped) {
                    return;
                }
            } catch (Exception _ex) {
                if (stopped) {
                    return;
                }
            }
        } while (true);
    }
}
