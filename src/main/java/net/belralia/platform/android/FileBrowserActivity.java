/*
 * Shows one directory at a time in a ListView below an OK button, and rebuilds the row list and
 * adapter on every move. files and selectedIndex are the shared state: showDirectory refills both,
 * tapping a row either opens a directory or sets the selection, and the button acts on the
 * selected entry. Browsing cannot go above the external storage root, which gets no ".." row.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The upload's file picker, started by UploadActivity for upload type 3. It lists the readable
 * entries of external storage; a directory row opens it (".." goes up), a file row selects it and
 * the select button returns the selected file as the result's data Uri. Back cancels.
 */
public class FileBrowserActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /* Read and written by FileBrowserAdapter */
    List files;
    /**
     * Is -1 only when the list is empty, which also disables the button; otherwise it indexes into
     * files and resets to 0 on every directory change.
     */
    int selectedIndex;
    Button selectButton;

    private ListView listView;
    private File root;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The starting directory, and the upper limit when going up.
        root = Environment.getExternalStorageDirectory();
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        selectButton = new Button(this);
        selectButton.setText(android.R.string.ok);
        selectButton.setOnClickListener(this);
        // Added before the list, so the button sits above it.
        layout.addView(selectButton);
        listView = new ListView(this);
        listView.setOnItemClickListener(this);
        layout.addView(listView);
        setContentView(layout);
        showDirectory(root);
    }

    /**
     * The adapter reads the rows from files and matches the ".." row by identity with parentDir,
     * so both are handed to it as they are.
     */
    private void showDirectory(final File dir) {
        files = new ArrayList();
        File parentDir = null;
        // equals compares paths, so only the root path itself hides the ".." row.
        if (!dir.equals(root)) {
            parentDir = dir.getParentFile();
            // The parent goes first, so whenever it is present it is row 0.
            files.add(parentDir);
        }
        // Upload type 3 takes a file of any type: access mode 0.
        final File[] entries = dir.listFiles(new ReadableFileFilter(0));
        // listFiles returns null when the directory cannot be listed; in that case only ".." is
        // shown.
        if (entries != null) {
            // File's natural order compares path names, so directories and files are mixed
            // together alphabetically.
            Arrays.sort(entries);
            files.addAll(Arrays.asList(entries));
        }
        // Row 0 is preselected, which in a subdirectory is ".."; pressing OK right away then goes
        // up one level.
        selectedIndex = files.isEmpty() ? -1 : 0;
        selectButton.setEnabled(selectedIndex != -1);
        listView.setAdapter(new FileBrowserAdapter(this, this, parentDir, files));
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        final File f = (File) files.get(position);
        if (f.isDirectory()) {
            // Tapping any directory, including "..", opens it at once and resets the selection.
            showDirectory(f);
        } else {
            // Tapping a file only selects it; the button returns it.
            selectedIndex = position;
        }
    }

    @Override
    public void onClick(final View view) {
        // The button is enabled only when selectedIndex is a valid row.
        final File f = (File) files.get(selectedIndex);
        if (f.isDirectory()) {
            showDirectory(f);
        } else {
            final Intent result = new Intent();
            result.setData(Uri.fromFile(f));
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
