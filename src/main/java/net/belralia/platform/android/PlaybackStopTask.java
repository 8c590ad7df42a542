package net.belralia.platform.android;

/**
 * Runnable that refreshes playback progress on the given activity.
 */
final class PlaybackStopTask implements Runnable {

    private AudioPlaybackActivity activity;

    PlaybackStopTask(final AudioPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateProgress();
    }
}
