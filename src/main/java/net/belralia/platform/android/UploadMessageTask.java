/*
 * Behaves the same as UploadErrorTask: when run, it passes its text to the activity's
 * messages.showToast.
 */
package net.belralia.platform.android;

/**
 * Runnable that shows the given message as a toast through the activity's messages.
 */
final class UploadMessageTask implements Runnable {

    private String message;
    private UploadActivity activity;

    UploadMessageTask(final UploadActivity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        this.activity.messages.showToast(this.message);
    }
}
