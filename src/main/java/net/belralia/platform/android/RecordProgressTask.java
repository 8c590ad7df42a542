/*
 * Lets the capture activity's recording-progress update run as a Runnable; each run makes one
 * call.
 */
package net.belralia.platform.android;

/**
 * Runnable that refreshes recording progress on the capture activity.
 */
final class RecordProgressTask implements Runnable {

    private AudioCaptureActivity activity;

    RecordProgressTask(final AudioCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateRecordProgress();
    }
}
