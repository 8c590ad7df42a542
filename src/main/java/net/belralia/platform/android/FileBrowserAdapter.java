/*
 * Binds each row of the file browser list to a folder or file icon and a label: ".." for the
 * parent directory, the name plus "/" for a directory, or the bare name. Each bind also keeps the
 * browser's selectedIndex and select button in step with the browser's file list.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.belralia.platform.android.waptrick.R;

final class FileBrowserAdapter extends ArrayAdapter {

    private Activity activity;
    private File parentDir;
    private FileBrowserActivity browser;

    public FileBrowserAdapter(final FileBrowserActivity browser, final Activity activity, final File parentDir, final List list) {
        super(activity, R.layout.filebrowserlistitem, list);
        this.browser = browser;
        this.activity = activity;
        this.parentDir = parentDir;
    }

    @Override
    public final View getView(final int pos, final View v, final ViewGroup vg) {
        View view = v;
        ImageView iv;
        TextView tv;
        File f;
        // A recycled row is reused as it is, and a new row is inflated only when no view is passed
        // in to convert.
        if (view == null) {
            final LayoutInflater inflator = this.activity.getLayoutInflater();
            view = inflator.inflate(R.layout.filebrowserlistitem, null);
        }
        iv = (ImageView)view.findViewById(R.id.icon);
        // Rows are looked up in the browser's files list, not in the adapter's own list, so both
        // must hold the same entries in the same order.
        f = (File)this.browser.files.get(pos);
        if (f.isDirectory() == true) {
            iv.setImageBitmap(IconLoader.loadFolderIcon(this.browser.getResources()));
        }
        else {
            iv.setImageBitmap(IconLoader.loadFileIcon(this.browser.getResources()));
        }
        tv = (TextView)view.findViewById(R.id.label);
        // This compares references, so only the File object given as parentDir gets the ".."
        // label; an equal path in another File object shows by name.
        if (f == this.parentDir) {
            tv.setText("..");
        }
        else if (f.isDirectory() == true) {
            tv.setText(f.getName() + "/");
        }
        else {
            tv.setText(f.getName());
        }
        // Each row bind keeps the user's selection; with none it falls to the first entry, or to -1
        // when the list is empty.
        if (this.browser.files.size() > 0) {
            this.browser.selectedIndex = Math.max(this.browser.selectedIndex, 0);
        }
        else {
            this.browser.selectedIndex = -1;
        }
        // After the step above, selectedIndex is -1 only for an empty list, so the button is
        // disabled exactly then.
        this.browser.selectButton.setEnabled(this.browser.selectedIndex != -1);
        return view;
    }
}
