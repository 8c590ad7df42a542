/*
 * The entry activity, which builds the client stack in onCreate. It creates the platform, session
 * config and storage, then a ViewportController sized from the screen and status bar, then the
 * ClientSession. After that come the content view and finally a ClientStateMachine, which
 * connects. The activity and the content view both register as client listeners; the activity
 * accepts four negative event types and posts them to the UI thread as HomeEventTask objects.
 * Hardware keys other than volume are mapped by AndroidPlatform and then either send code 52 or go
 * to the content view's menu handling.
 */
package net.belralia.platform.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import net.belralia.client.ClientConfig;
import net.belralia.client.ClientSession;
import net.belralia.client.ClientStateMachine;
import net.belralia.client.DisplayHandler;
import net.belralia.client.Placeholder;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.AppConfig;
import net.belralia.platform.android.ErrorActivity;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.storage.StorageSys;
import net.belralia.platform.android.waptrick.R;

public class HomeActivity extends Activity implements DialogInterface.OnClickListener, EventListener {

    private static final String TAG = HomeActivity.class.getName();

    DisplayHandler client;
    private ApplicationContentView contentView;

    private Handler handler;
    private biNuApp app;
    private Placeholder settings;

    static void showErrorScreen(HomeActivity activity, Event event) {
        // The event data must be an Object[] holding an Integer code and a String message. finish
        // removes this activity so that Back does not return to it.
        Object[] error = (Object[]) event.getData();
        Intent intent = new Intent(activity.getBaseContext(), ErrorActivity.class);
        intent.putExtra("ERROR_CODE", (Integer) error[0]);
        intent.putExtra("ERROR_MESSAGE", (String) error[1]);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public final void handleEvent(Event event) {
        handler.post(new HomeEventTask(this, event));
    }

    @Override
    public final boolean accepts(int eventType) {
        boolean accept = false;
        switch (eventType) {
            case -10:
            case -9:
            case -8:
            case -6:
                accept = true;
                break;
        }
        return accept;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        handler = new Handler();

        app = (biNuApp) getApplication();
        settings = app.getClient();

        AppConfig appConfig = app.getConfig();
        AndroidPlatform platform = new AndroidPlatform(app, this, appConfig);

        ClientConfig sessionState = platform.getSessionState();

        StorageSys storage = new StorageSys(sessionState.toVersionString(), sessionState.storagePriority,
                0L, platform);

        int statusBarHeight = 0;
        // getIdentifier returns 0 when the resource is absent, which leaves the height at 0.
        int resourceId = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = app.getResources().getDimensionPixelSize(resourceId);
        }

        ViewportController viewportCtrl = new ViewportController(storage, sessionState.screenHeight,
                statusBarHeight, settings);

        // The session is built before setContentView, since inflation runs
        // ApplicationContentView's constructor, which fetches ClientSession.getInstance() and its
        // renderer.
        client = new ClientSession(sessionState, viewportCtrl, storage, settings);
        client.addListener(this);

        setContentView(R.layout.home_activity);
        contentView = (ApplicationContentView) findViewById(R.id.vwApplicationContent);
        client.addListener(contentView);

        ClientStateMachine control = new ClientStateMachine(platform, client, viewportCtrl, contentView,
                settings);

        control.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            int mappedKey = AndroidPlatform.mapKeyCode(keyCode);
            // A mapped value of 99 means the key is unmapped. Those keys and the volume keys
            // return false, so the system still handles them.
            if (mappedKey != 99) {
                // While the state machine reports an active session, every mapped key sends code
                // 52 instead of reaching the menu handling.
                if (ClientStateMachine.getInstance().isSessionActive()) {
                    client.onCode(52);
                } else {
                    contentView.handleMenuKey(mappedKey);
                }
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
