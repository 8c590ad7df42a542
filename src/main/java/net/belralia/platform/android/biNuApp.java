/*
 * Android creates the Application before any activity. onCreate therefore loads the settings and
 * the text table from resources once per process and builds the single Placeholder. The getters
 * hand out these shared objects, and nothing is reloaded afterwards.
 */
package net.belralia.platform.android;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.util.SparseArray;

import net.belralia.client.Placeholder;
import net.belralia.platform.android.waptrick.R;

/**
 * The application: holds the settings, the shared client placeholder and the local text table.
 */
public class biNuApp extends Application {

    /**
     * One per process; every getClient call returns this same object.
     */
    private Placeholder client;
    private AppConfig config;
    private SparseArray<String> messages;

    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();

        config = new AppConfig();
        config.serverHost = res.getString(R.string.server_host);
        config.serverPort = res.getInteger(R.integer.server_port);
        config.altPort = res.getInteger(R.integer.alt_port);
        config.clientType = res.getString(R.string.client_type);
        config.reportUrl = res.getString(R.string.report_url);
        config.resetCache = res.getBoolean(R.bool.reset_cache);

        // Each item is "id|text".
        messages = new SparseArray<String>();
        for (String item : res.getStringArray(R.array.messages)) {
            int split = item.indexOf('|');
            // For example, "12|Retry" maps 12 to "Retry". The split is at the first '|', so the
            // text may itself contain '|'. An item without '|' makes substring throw, and a
            // non-numeric id throws NumberFormatException, either of which stops onCreate. For a
            // repeated id, the later item replaces the earlier one.
            messages.put(Integer.parseInt(item.substring(0, split)), item.substring(split + 1));
        }

        client = new Placeholder();
    }

    public Placeholder getClient() {
        return client;
    }

    public AppConfig getConfig() {
        return config;
    }

    /**
     * Returns the local text for the id, or null when the table has none.
     */
    public String getMessage(int id) {
        return messages.get(id);
    }

    /**
     * Starts an activity from the application context, which needs a task of its own.
     */
    public void startIntent(Intent intent) {
        // The flag is added to the caller's Intent object itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
