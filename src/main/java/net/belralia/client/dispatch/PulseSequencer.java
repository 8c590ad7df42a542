package net.belralia.client.dispatch;

import net.belralia.client.Platform;

/**
 * Plays a 16-step on/off pattern taken from a bit mask, high bit first, 500 ms
 * per bit; runs of equal bits are merged into one segment.
 *
 * <p>For each "on" segment, if {@link #blink} is set, the segment duration is
 * passed to {@link Platform#setDuration(int)}; the thread then sleeps for
 * that duration before moving on.
 */
public final class PulseSequencer implements Runnable {

    private Thread thread;
    private Platform platform;
    private int[] durations;
    private boolean[] states;
    private int segmentCount;
    private int segmentIndex;
    private boolean blink;
    private boolean resetOnStart;
    private volatile boolean stopped;

    /**
     * @param platform the platform that receives the pattern's timing.
     */
    public PulseSequencer(Platform platform) {
        this.platform = platform;
        this.durations = new int[16];
        this.states = new boolean[16];
        this.stopped = true;
    }

    public final void start(boolean blink, boolean reverse, boolean resetOnStart, int bitmask) {
        // A pattern still playing is ended first, so one thread at a time walks the segments.
        Thread playing = thread;
        if (playing != null) {
            stopped = true;
            playing.interrupt();
            try {
                playing.join();
            } catch (InterruptedException _ex) {
            }
        }
        this.blink = blink;
        this.resetOnStart = resetOnStart;

        // Walks bits 15 to 0 and adds 500 ms to the current segment, opening a new one when the
        // bit changes. Example: 0xF0F0 gives on/off/on/off of 2000 ms each. 0 gives one 8000 ms
        // off segment.
        for (int i = 0x0f, segment = 0, lastState = 0; i >= 0; i--) {
            boolean topBit = (bitmask & (1 << i)) != 0;

            if (i == 15) {
                durations[segment] = 500;
                states[segment] = topBit;
            } else if (topBit == (lastState != 0)) {
                durations[segment] = durations[segment] + 500;
            } else {
                states[++segment] = topBit;
                durations[segment] = 500;
            }

            lastState = topBit ? 1 : 0;
            // Always between 1 and 16.
            segmentCount = segment + 1;
            segmentIndex = 0;
        }

        thread = new Thread(this);
        stopped = false;
        thread.start();
    }

    @Override
    public final void run() {
        // The platform is disconnected once, before the first segment.
        if (resetOnStart) {
            platform.disconnect();
        }

        while (!stopped) {
            int duration = durations[segmentIndex];

            // Off segments only sleep.
            if (states[segmentIndex]) {
                if (blink) {
                    platform.setDuration(duration);
                }
            }

            try {
                Thread.sleep(duration);
            } catch (InterruptedException _ex) {
            }

            // The pattern plays once and is not repeated.
            if (++segmentIndex == segmentCount) {
                break;
            }
        }

        try {
            thread.interrupt();
        } catch (Exception _ex) {
        }

        // Marks the sequencer stopped once the pattern ends.
        stopped = true;
        thread = null;
    }
}
