/*
 * Sends an install-referrer broadcast to the app's own package and checks that ReferrerReceiver
 * stores the referrer URL-decoded.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    @Test
    public void installReferrerBroadcastIsStoredDecoded() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.setPackage(app.getPackageName());
        // %3D is the percent-encoding of '=', so the stored value must read utm_source=abc.
        intent.putExtra("referrer", "utm_source%3Dabc");
        app.sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so it must run before the stored value
        // is read.
        ShadowLooper.idleMainLooper();

        assertEquals("utm_source=abc", ReferrerReceiver.getReferrer(app));
    }
}
