/*
 * A Runnable that dismisses the export activity's progress dialog and clears the field, so any
 * later run finds null and does nothing.
 */
package net.belralia.platform.android;

final class DismissProgressTask implements Runnable
{
	private ExportDeviceAddressBookActivity activity;

	DismissProgressTask(ExportDeviceAddressBookActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if(activity.progressDialog != null)
		{
	        //dismiss the progress dialog
	        activity.progressDialog.dismiss();
	        activity.progressDialog = null;
		}
	}
}
