package net.belralia.platform.android;

/**
 * Runnable that shows the given folder through the activity's messages.
 */
final class UploadFolderTask implements Runnable {

    private String path;
    private UploadActivity activity;

    UploadFolderTask(final UploadActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        this.activity.messages.showFolderMessage(this.path);
    }
}
