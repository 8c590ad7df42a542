package net.belralia.platform.android;

final class UploadDismissTask implements Runnable {

    private UploadActivity activity;

    UploadDismissTask(final UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // dismissDialog throws IllegalArgumentException if the progress dialog was never
            // shown. It is ignored so the web interface still starts and the upload still finishes.
            this.activity.dismissDialog(UploadActivity.UPLOAD_PROGRESS_DIALOG);
        } catch (IllegalArgumentException ignored) {
        }
        this.activity.startWebInterface();
        this.activity.finishUpload();
    }
}
