/*
 * Shows one indeterminate, non-cancelable progress dialog for the contact export, titled from the
 * activity's messages, and stores it in the activity's progressDialog field, which this task both
 * reads and writes.
 */
package net.belralia.platform.android;

import android.app.ProgressDialog;
import android.content.Context;

import net.belralia.platform.android.waptrick.R;

final class ContactExportProgressTask implements Runnable {

    private ExportDeviceAddressBookActivity activity;
    private Context context;

    ContactExportProgressTask(final ExportDeviceAddressBookActivity activity, final Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void run() {
        // The null check makes a repeat run do nothing while a dialog is stored, so dialogs never
        // stack.
        if (this.activity.progressDialog == null) {
            final String title = this.activity.messages.getTitle();
            final String msg = this.activity.getString(R.string.contact_export_busy);
            final boolean indeterminate = true;
            final boolean cancelable = false;
            this.activity.progressDialog = ProgressDialog.show(this.context, title, msg, indeterminate, cancelable);
        }
    }
}
