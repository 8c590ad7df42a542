package net.belralia.platform.android;

final class UploadDialogUpdateTask implements Runnable {

    private UploadActivity activity;

    UploadDialogUpdateTask(final UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Shows the progress dialog first, then sets its progress text to message 1.
        this.activity.showDialog(UploadActivity.UPLOAD_PROGRESS_DIALOG);
        final String msg = this.activity.messages.getText(1);
        this.activity.progressMessage.setText(msg);
    }
}
