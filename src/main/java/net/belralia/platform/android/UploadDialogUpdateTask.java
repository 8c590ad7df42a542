package net.belralia.platform.android;

final class UploadDialogUpdateTask implements Runnable {

    private UploadActivity activity;

    UploadDialogUpdateTask(final UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Shows dialog 2 first, then sets its progress text to message 1.
        this.activity.showDialog(2);
        final String msg = this.activity.messages.getText(1);
        this.activity.progressMessage.setText(msg);
    }
}
