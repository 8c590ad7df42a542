/*
 * Implements the client's Platform interface on Android. It turns the AppConfig loaded at startup
 * into a ClientConfig for the comms layer, maps device keys to client keys, looks up local texts,
 * and carries out server requests as Android actions. Work that touches the UI, such as toasts and
 * opening URLs, is posted to a Handler on the main looper. Native-screen requests become Intents
 * whose extras share one key prefix and are started from the activity. Each constructor call
 * stores the new object in a static field, which getInstance returns.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;

import java.text.MessageFormat;

import net.belralia.client.ClientConfig;
import net.belralia.client.Platform;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.PartInfo;
import net.belralia.client.dispatch.PulseSequencer;
import net.belralia.shared.SectionInfo;

/**
 * The client's view of the Android device: session settings, local texts, key mapping, and the
 * screens, URLs, toasts and vibration that the server asks for.
 */
public class AndroidPlatform implements Platform {

    /**
     * Every prefixed extra key starts with this, so the receiving activities have to read the same
     * prefixed names.
     */
    private static final String PREFIX = "net.belralia.android.";

    /**
     * Overwritten by each constructor call, so the newest AndroidPlatform wins. It is null until
     * the first one is built.
     */
    private static AndroidPlatform instance;

    biNuApp app;
    private Activity activity;
    private AppConfig config;
    /**
     * Bound to the main looper, so whatever it posts runs on the UI thread no matter which thread
     * posts it.
     */
    private Handler handler;
    private PulseSequencer pulse;
    private String title;

    public AndroidPlatform(biNuApp app, Activity activity, AppConfig config) {
        this.app = app;
        this.activity = activity;
        this.config = config;
        handler = new Handler(Looper.getMainLooper());
        pulse = new PulseSequencer(this);
        // Starts as the installed app's label and keeps it until setTitle replaces it.
        title = getAppLabel();
        // Assigned last, after every field is set.
        instance = this;
    }

    public static AndroidPlatform getInstance() {
        return instance;
    }

    /**
     * CommsSys reads host as the host, portNumber as the port, altPort as the alternate port,
     * commsPriority as the socket thread's priority and commsClassName as the CommsController class;
     * the storage worker runs at storagePriority.
     */
    public ClientConfig getSessionState() {
        // A new ClientConfig on every call, so a port changed in config beforehand is picked up.
        ClientConfig state = new ClientConfig();
        state.host = config.serverHost;
        state.portNumber = config.serverPort;
        state.altPort = config.altPort;
        // The client type setting is passed on as countryCode.
        state.countryCode = config.clientType;
        state.commsPriority = Thread.NORM_PRIORITY;
        state.storagePriority = Thread.MIN_PRIORITY;
        state.commsClassName = "net.belralia.platform.android.CommsSocket";
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The default display's size in pixels, plus the JVM's currently free heap. freeMemory
        // counts only free space within the heap as it is sized now.
        state.configure(display.getWidth(), display.getHeight(), Runtime.getRuntime().freeMemory());
        return state;
    }

    /**
     * Maps an Android key code to the client's key; 99 leaves the key to the system.
     */
    public static int mapKeyCode(int keyCode) {
        // KeyEvent's digit codes are consecutive, so subtracting KEYCODE_0 maps them to 0..9; for
        // example, KEYCODE_5 gives 5. The other keys get 10 to 18.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                return keyCode - KeyEvent.KEYCODE_0;
            case KeyEvent.KEYCODE_STAR:
                return 10;
            case KeyEvent.KEYCODE_POUND:
                return 11;
            case KeyEvent.KEYCODE_MENU:
                return 12;
            case KeyEvent.KEYCODE_BACK:
                return 13;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 14;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 15;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 16;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 17;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Centre and Enter both give 18.
            case KeyEvent.KEYCODE_ENTER:
                return 18;
            default:
                return 99;
        }
    }

    public Context getContext() {
        // Returns the application, not the activity, so the context stays valid after the activity
        // is gone.
        return app;
    }

    public AppConfig getConfig() {
        return config;
    }

    @Override
    public String getText(int id) {
        return app.getMessage(id);
    }

    public static String formatMessage(String pattern, Object[] args) {
        // MessageFormat replaces placeholders such as {0} with args. Single quotes act as quoting
        // in the pattern, so a literal apostrophe must be written twice.
        return MessageFormat.format(pattern, args);
    }

    public String getAppLabel() {
        // Loads the manifest label on every call; the constructor keeps a copy in title.
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        // Only stored; within this class, getTitle is the only reader.
        this.title = title;
    }

    /**
     * May be called off the UI thread, so the toast is posted.
     */
    public void showToast(String text) {
        // The toast gets the application context rather than the activity.
        handler.post(new ToastTask(app, text));
    }

    @Override
    public String getHost() {
        // Read straight from the settings, so it matches the host that getSessionState puts into
        // ClientConfig.
        return config.serverHost;
    }

    /**
     * The install referrer, if one was stored; sent at login.
     */
    @Override
    public String getReferrer() {
        return ReferrerReceiver.getReferrer(app);
    }

    /**
     * Opens the URL in the browser; an empty one (null) opens nothing.
     */
    @Override
    public void openUrl(String url) {
        if (url != null) {
            handler.post(new OpenUrlTask(this, url));
        }
    }

    @Override
    public boolean isConnected() {
        // getActiveNetworkInfo returns null when no network is active, which is why null is
        // checked first.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public void setCredentials(String name, String value) {
        // commit writes synchronously and blocks until the value is stored. Both overloads use the
        // same "credentials" file, so a string and an int stored under one name replace each
        // other.
        app.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    @Override
    public void setCredentials(String name, int flags) {
        app.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit().putInt(name, flags).commit();
    }

    @Override
    public void setFlags(boolean blink, boolean reverse, boolean resetOnStart, int bitmask) {
        // The four values go unchanged to the PulseSequencer built in the constructor.
        pulse.start(blink, reverse, resetOnStart, bitmask);
    }

    /**
     * Vibrates for ms milliseconds; Android requires the VIBRATE permission for this.
     */
    @Override
    public void setDuration(int ms) {
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
    }

    /**
     * Cancels any vibration in progress.
     */
    @Override
    public void disconnect() {
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    /**
     * Text-entry form: the segment's title, description, url and subtitle are the form's title,
     * navigation and action labels and error message; its packets are the fields.
     */
    @Override
    public void applyKind0Status(int imprId, NativeScreenSegment segment) {
        SectionInfo info = SectionInfo.parse(segment);
        Intent intent = new Intent(activity, TextEntryActivity.class);
        intent.putExtra(PREFIX + "imprId", imprId);
        intent.putExtra(PREFIX + "title", info.name);
        intent.putExtra(PREFIX + "navSoftKeylabel", info.id);
        intent.putExtra(PREFIX + "actionSoftKeylabel", info.title);
        // A null or empty summary adds no error extra, so the extra is present only when there is
        // text.
        if (info.summary != null && info.summary.length() > 0) {
            intent.putExtra(PREFIX + "displayErrorMsg", info.summary);
        }
        // Counts the filled items and ends as the number of fields sent.
        int j = 0;
        // Only text-entry packets fill the items, so trailing slots may be null.
        while (j < info.items.length && info.items[j] != null) {
            // Each field's extras are suffixed with its index, such as label0 and label1;
            // numberOfEntries tells the receiver how many indices to read.
            PartInfo part = info.items[j];
            intent.putExtra(PREFIX + "label" + j, part.label);
            intent.putExtra(PREFIX + "maxLength" + j, part.maxLength);
            intent.putExtra(PREFIX + "defaultText" + j, part.defaultText);
            intent.putExtra(PREFIX + "isMandatory" + j, part.mandatory);
            intent.putExtra(PREFIX + "isSecure" + j, part.secure);
            intent.putExtra(PREFIX + "fieldType" + j, part.fieldType);
            intent.putExtra(PREFIX + "suppressT9" + j, part.suppressT9);
            intent.putExtra(PREFIX + "fullScreen" + j, part.fullScreen);
            j++;
        }
        // For example, three items followed by a null gives 3. Slots after the first null are
        // never read.
        intent.putExtra(PREFIX + "numberOfEntries", j);
        // Started from the activity, so unlike biNuApp.startIntent it needs no new-task flag.
        activity.startActivity(intent);
    }

    /**
     * Upload; the subtitle holds "uploadType maxSizeKb maxLengthSecs".
     */
    @Override
    public void applyKind1Status(int imprId, NativeScreenSegment segment) {
        // The first space-separated word is the upload type; for "3 1024 60" that is 3. A word
        // that is not a number throws NumberFormatException, and fewer than three words makes
        // startUpload throw ArrayIndexOutOfBoundsException.
        startUpload(imprId, segment, Integer.parseInt(segment.subtitle.split(" ")[0]));
    }

    @Override
    public void applyKind2Status(int imprId, NativeScreenSegment segment) {
        Intent intent = new Intent(activity, AudioPlaybackActivity.class);
        // Only the URL is passed, and this key has no PREFIX.
        intent.putExtra("audio.playback.url", segment.url);
        activity.startActivity(intent);
    }

    /**
     * Voice-recording upload.
     */
    @Override
    public void applyKind3Status(int imprId, NativeScreenSegment segment) {
        // The type is fixed at 4; only the second and third subtitle words are still read, as
        // limits.
        startUpload(imprId, segment, 4);
    }

    /**
     * Address-book upload.
     */
    @Override
    public void applyKind4Status(int imprId, NativeScreenSegment segment) {
        startUpload(imprId, segment, 5);
    }

    private void startUpload(int imprId, NativeScreenSegment segment, int uploadType) {
        // For "3 1024 60", limits[1] is 1024 KB and limits[2] is 60 seconds. limits[0] is ignored
        // here because the caller supplies the type.
        String[] limits = segment.subtitle.split(" ");
        Intent intent = new Intent(activity, UploadActivity.class);
        intent.putExtra(PREFIX + "imprId", imprId);
        intent.putExtra(PREFIX + "title", segment.title);
        intent.putExtra(PREFIX + "uploadType", uploadType);
        intent.putExtra(PREFIX + "uploadurl", segment.url);
        // The segment's description is passed as the security token.
        intent.putExtra(PREFIX + "securityToken", segment.description);
        intent.putExtra(PREFIX + "maxSizeKb", Integer.parseInt(limits[1]));
        intent.putExtra(PREFIX + "maxLengthSecs", Integer.parseInt(limits[2]));
        activity.startActivity(intent);
    }
}
