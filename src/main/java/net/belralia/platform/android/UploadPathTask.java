package net.belralia.platform.android;

/**
 * Runnable that shows the given path through the activity's messages.
 */
final class UploadPathTask implements Runnable {

    private String path;
    private UploadActivity activity;

    UploadPathTask(final UploadActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        this.activity.messages.showPathMessage(this.path);
    }
}
