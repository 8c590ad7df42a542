/*
 * Lets the capture activity's playback-progress update run as a Runnable; each run makes exactly
 * one call.
 */
package net.belralia.platform.android;

/**
 * Runnable that refreshes playback progress on the capture activity.
 */
final class CapturePlaybackProgressTask implements Runnable {

    private AudioCaptureActivity activity;

    CapturePlaybackProgressTask(final AudioCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updatePlaybackProgress();
    }
}
