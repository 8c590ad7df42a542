/*
 * Lets the playback activity's progress update run as a Runnable; each run makes one call.
 */
package net.belralia.platform.android;

/**
 * Runnable that refreshes playback progress on the given activity.
 */
final class PlaybackProgressTask implements Runnable {

    private AudioPlaybackActivity activity;

    PlaybackProgressTask(final AudioPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateProgress();
    }
}
