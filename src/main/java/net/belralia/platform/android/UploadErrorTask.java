/*
 * Behaves the same as UploadMessageTask: when run, it passes its text to the activity's
 * messages.showToast.
 */
package net.belralia.platform.android;

/**
 * Runnable that shows the given error message as a toast through the activity's messages.
 */
final class UploadErrorTask implements Runnable {

    private String message;
    private UploadActivity activity;

    UploadErrorTask(final UploadActivity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        this.activity.messages.showToast(this.message);
    }
}
