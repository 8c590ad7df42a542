package net.belralia.platform.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.belralia.client.SpriteAnimation;
import net.belralia.platform.android.waptrick.R;

public class ExportDeviceAddressBookActivity extends Activity implements View.OnClickListener, Runnable {

	/**
	 * This is the size of the read buffer. Cards declared larger than this go through
	 * bufferStream.
	 */
	private static int bufferSize = 4096;
	private static String tag = ExportDeviceAddressBookActivity.class.getName();
	private byte[] buffer;
	private File exportFile;
	private Button startButton;
	private ExportStatus state;
	AndroidPlatform messages;
	private ByteArrayOutputStream bufferStream;
	ProgressDialog progressDialog; 
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		buffer = new byte[bufferSize];
		bufferStream = new ByteArrayOutputStream();
		messages = AndroidPlatform.getInstance();
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout contentView = (RelativeLayout) factory.inflate(R.layout.export_dab, null, false);
		setContentView(contentView);
		startButton = (Button) contentView.findViewById(R.id.btnStartDABExport);
		startButton.setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A running export keeps its state, so a tap after a restart starts no second one.
		if (state != ExportStatus.Exporting) {
			state = ExportStatus.Idle;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private boolean exportContacts() {
		boolean result = false;
		Cursor people = null;
		OutputStream out = null;
		try {	
			// One row per contact, with or without a phone number.
			people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			// A null cursor shows text 432 as a toast and still counts as success, with no file.
			// The finally block below then dismisses the progress dialog.
			if (people == null) {
				String message = messages.getText(432);
				messages.showToast(message);
				state = ExportStatus.Succeeded;
				return true;
			}
			// This method runs on the export thread, so the progress dialog has to be started on
			// the UI thread.
			runOnUiThread(new ContactExportProgressTask(this, this));
			exportFile = new File(SpriteAnimation.getCacheDirectory(this), "contacts.vcf");
			// The file is deleted so that it holds only the cards written by this export.
			if (exportFile.exists()) {
				exportFile.delete();
			}
			out = new BufferedOutputStream(new FileOutputStream(exportFile));
			while (people.moveToNext()) {
				// A contact that fails is skipped, so one bad entry does not abort the rest of the
				// export.
				try {
					String lookupKey = people.getString(people.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
					writeVCard(uri, out);
				} catch (Exception e) {
					//ignore and continue writing any remaining contacts
				}
			}
			out.flush();
			state = ExportStatus.Succeeded;
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			state = ExportStatus.Failed;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			state = ExportStatus.Failed;
		} catch (Throwable e) {
			// The state is marked Failed before any other throwable is rethrown.
			state = ExportStatus.Failed;
			throw e;
		} finally {
			if (people != null) {
				people.close();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//ignore
				}
			}
			// The dialog is dismissed on every exit path, whether the export succeeds, fails or
			// returns early.
			runOnUiThread(new DismissProgressTask(this));
		}
		return result;
	}

	private boolean writeVCard(Uri uri, OutputStream out) throws IOException {
		AssetFileDescriptor fd = null;
		InputStream in = null;
		int length;
		try {
			fd = getContentResolver().openAssetFileDescriptor(uri, "r");
			in = fd.createInputStream();
			length = (int) fd.getDeclaredLength();
			// UNKNOWN_LENGTH is -1. A declared length of 10000 exceeds the 4096-byte buffer, so
			// that card is read in 4096-byte chunks into bufferStream and written in one piece.
			if (length == AssetFileDescriptor.UNKNOWN_LENGTH || length > buffer.length) {
				// size unknown or larger than the buffer: collect the whole stream first
				bufferStream.reset();
				int bytesRead;
				int totalRead = 0;
				while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
					bufferStream.write(buffer, 0, bytesRead);
					totalRead += bytesRead;
				}
				out.write(bufferStream.toByteArray(), 0, totalRead);
			} else {
				// A single read may return fewer bytes than declared, so reads go on until the
				// declared length or the end of the stream, and only the bytes read are written.
				int bytesRead;
				int totalRead = 0;
				while (totalRead < length && (bytesRead = in.read(buffer, totalRead, length - totalRead)) != -1) {
					totalRead += bytesRead;
				}
				out.write(buffer, 0, totalRead);
			}
			return true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					//ignore
				}
			}
			if (fd != null) { 
				try {
					fd.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnStartDABExport:
				// The export starts only from Idle, and onStart resets the state to Idle only when
				// no export runs. Repeated taps therefore never start a second thread that shares
				// buffer and bufferStream.
				if (state== ExportStatus.Idle) {
					state = ExportStatus.Exporting;
					Thread exportThread = new Thread(this);
					exportThread.start();
				}
				break;
		}
	}

	@Override
	public void run() {
		// On failure the activity stays open in the Failed state. The button does nothing until
		// the next onStart.
		if (exportContacts()) {
			// A null cursor writes no file: the screen then closes as cancelled.
			if (exportFile != null) {
				Intent result = new Intent();
				result.putExtra("dab.export.file.path", exportFile.getAbsolutePath());
				setResult(RESULT_OK, result);
			}
			finish();
		}		
	}
	
}
