/*
 * Opens a URL by building an ACTION_VIEW intent from it and passing that intent to the owner's app
 * through startIntent.
 */
package net.belralia.platform.android;

import android.content.Intent;
import android.net.Uri;

final class OpenUrlTask implements Runnable {

    private AndroidPlatform owner;
    private String url;

    OpenUrlTask(final AndroidPlatform owner, final String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        // Uri.parse does not validate the string.
        final Intent and = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        this.owner.app.startIntent(and);
    }
}
