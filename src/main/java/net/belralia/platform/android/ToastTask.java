/*
 * Carries a context and a text to whichever thread runs it and shows the text for
 * Toast.LENGTH_LONG; AndroidPlatform posts it to its main-looper Handler.
 */
package net.belralia.platform.android;

import android.content.Context;
import android.widget.Toast;

/**
 * Runnable that shows a text as a toast; it must run on a thread with a looper.
 */
final class ToastTask implements Runnable {

    private Context context;
    private String text;

    ToastTask(final Context context, final String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        Toast.makeText(this.context, this.text, Toast.LENGTH_LONG).show();
    }
}
