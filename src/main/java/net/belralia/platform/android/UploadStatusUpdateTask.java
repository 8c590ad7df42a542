/*
 * Sets the upload activity's progress message to text 3 from its messages, without showing or
 * dismissing any dialog.
 */
package net.belralia.platform.android;

final class UploadStatusUpdateTask implements Runnable {

    private UploadActivity activity;

    UploadStatusUpdateTask(final UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final String msg = this.activity.messages.getText(3);
        this.activity.progressMessage.setText(msg);
    }
}
