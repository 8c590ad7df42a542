/*
 * Sets the upload progress bar to done/total as a whole percent, rounded up and capped at 100.
 */
package net.belralia.platform.android;

final class ProgressUpdateTask implements Runnable {

    private long done;
    private long total;
    private UploadActivity activity;

    ProgressUpdateTask(final UploadActivity activity, final long done, final long total) {
        this.activity = activity;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        // Example: done 1 and total 3 give 33.33, rounded up to 34. A total of 0 gives Infinity,
        // which casts to Integer.MAX_VALUE and is then capped to 100; if done is also 0, the
        // result is NaN, which casts to 0.
        final float ratio = (float) this.done / this.total;
        int completed = (int) Math.ceil(ratio * 100f);
        completed = Math.min(completed, 100);
        if (this.activity.progressBar != null) {
            this.activity.progressBar.setProgress(completed);
        }
    }
}
