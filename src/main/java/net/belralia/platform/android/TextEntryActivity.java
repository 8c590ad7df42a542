/*
 * Builds a data-entry form at runtime from intent extras: a heading, one label and EditText per
 * field, an action and a nav button, and a contact lookup button when any field is a phone or
 * e-mail field. onCreate fills the parallel arrays fieldSpecs and editors, indexed by field
 * number, and the other methods read them by that index. The action button runs validateEntries,
 * which converts date and time fields through parseDateField, and only if every field passes does
 * finishWithResult send the values to the DisplayHandler from ClientSession and close the screen.
 * Contact lookup chains activity results: codes 1001 and 1002 pick a contact and either fill the
 * focused field at once or open ContactInfoListActivity, whose choice returns under codes 1003 or
 * 1004. The back key and the nav button both send a cancel record.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belralia.client.ClientSession;
import net.belralia.client.DisplayHandler;
import net.belralia.client.PartInfo;
import net.belralia.client.RuntimeStats;
import net.belralia.encoding.BufferWriter;
import net.belralia.shared.ProtocolException;

public class TextEntryActivity extends Activity implements View.OnClickListener {

	/* Initialized from the intent that started this activity */
	private PartInfo[] fieldSpecs;
	/**
	 * Read from the starting intent with a default of 0 and passed unchanged to every sendRecord
	 * call, on both the OK and the cancel path.
	 */
	private int imprintId;

	/**
	 * One editor per field, at the same index as its spec in fieldSpecs; validateEntries reads the
	 * values by that index.
	 */
	private EditText editors[];
	/**
	 * Optional message from the starting intent; onStart shows it as a toast when it is not null.
	 */
	private String errorMessage;
	/**
	 * Created only when some field has type 3 or 4, so it stays null on forms without phone or
	 * e-mail fields.
	 */
	Button pickContactButton;

	private DisplayHandler resultHandler;
	/**
	 * Used only to look up the label text for the contact lookup button.
	 */
	private biNuApp appInstance;

	/**
	 * Dispatches on the view ids set by createButton: 2 is nav, 3 is action, 4 is contact lookup.
	 * Editors also send their clicks here, but their ids are 200 and up, so they match no case and
	 * only mark activity.
	 */
	@Override
	public void onClick(View v) {
		try {
			RuntimeStats.markActivity();
			switch (v.getId()) {
			case 2:// NAV_BUTTON
				finishWithResult(Activity.RESULT_CANCELED, null);
				break;
			case 3:// ACTION_BUTTON
				// Sized to the number of fields and filled by validateEntries; it is passed on
				// only when every field has passed.
				String fieldValues[] = new String[fieldSpecs.length];
				if (validateEntries(fieldValues)) {
					finishWithResult(Activity.RESULT_OK, fieldValues);
				}
				break;
			case 4:
				// The lookup uses whichever field has focus now, and setFocusedText later writes
				// the result into the field focused when the result comes back.
				View focusedView = getCurrentFocus();
				if (focusedView instanceof EditText) {
					EditText renderer = (EditText) focusedView;
					// Exact equality, so a phone field that onCreate also marked multi-line for
					// full-screen does not match and starts no lookup.
					if (renderer.getInputType() == InputType.TYPE_CLASS_PHONE) {
						startActivityForResult(
								new Intent(Intent.ACTION_PICK,
										ContactsContract.Contacts.CONTENT_URI),
								1001);
					} else if ((renderer.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
							== (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
						startActivityForResult(
								new Intent(Intent.ACTION_PICK,
										ContactsContract.Contacts.CONTENT_URI),
								1002);
					}
				}
				break;
			}
		} catch (ProtocolException p) {
			// A send failure leaves the form open and shows the exception's message.
			Toast.makeText(getApplicationContext(), p.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The cancel path reports the imprint with no field data; the OK path sends each field's type
	 * narrowed to a byte together with the value validateEntries produced, in field order.
	 */
	private void finishWithResult(int result, String fieldValues[]) throws ProtocolException {
		// This intent only carries the field types so they can be read back below; it is not
		// handed to the caller.
		Intent i = new Intent();
		i.putExtra("net.belralia.android.imprId", imprintId);
		i.putExtra("net.belralia.android.numberOfEntries", fieldSpecs.length);
		for (int n = 0; n < fieldSpecs.length; n++) {
			// The int field type is narrowed to a byte; the form itself knows types 0 to 8.
			i.putExtra("net.belralia.android.fieldType" + n, (byte) fieldSpecs[n].fieldType);
		}

		if (result != Activity.RESULT_OK) {
			resultHandler.sendRecord(imprintId, false, null, null);
		} else {
			// This is fieldSpecs.length, stored just above, so the -1 default is never used here.
			int noFields = i.getIntExtra("net.belralia.android.numberOfEntries", -1);
			byte fieldTypes[] = new byte[noFields];
			for (int n = 0; n < noFields; n++) {
				fieldTypes[n] = i.getByteExtra("net.belralia.android.fieldType" + n, (byte) 0);
			}
			resultHandler.sendRecord(imprintId, true, fieldTypes, fieldValues);
		}
		// Runs only after sendRecord returns; if sendRecord throws, the screen stays open and the
		// caller shows a toast.
		finish();
	}

	/*
	 * Create a button.
	 */

	private Button createButton(int id, String buttonLabel, Context context) {
		// The id lets onClick tell the buttons apart and lets onCreate's layout rules place one
		// button relative to another; the minimum width is 70 pixels.
		Button b = new Button(context);
		b.setId(id);
		b.setText(buttonLabel);
		b.setOnClickListener(this);
		b.setMinimumWidth(70);
		return b;
	}

	/**
	 * Handles type 8 as date and time, 6 as date and 7 as time, each parsed with the same pattern
	 * the label shows and then reformatted by BufferWriter; any other type returns null.
	 * SimpleDateFormat is lenient by default, so "32/01/1999" for type 6 is read as 1 February
	 * rather than rejected.
	 */
	private static String parseDateField(int fieldType, String value) throws Exception {
		String parsedValue = null;
		Date theDate;
		switch (fieldType) {
		case 8:
			try {
				theDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(value);
			} catch (Exception E) {
				// The concatenation produces a sample value in the message, for type 8 "Invalid
				// (31/01/1999 13:59:59)".
				throw new Exception("Invalid (" + 31 + '/' + "0" + 1 + '/' + 1999 + " " + 13 + ':' + 59 + ':'
						+ 59 + ")");
			}
			parsedValue = BufferWriter.formatDateTime(theDate);
			break;
		case 6:
			try {
				theDate = new SimpleDateFormat("dd/MM/yyyy").parse(value);
			} catch (Exception E) {
				throw new Exception("Invalid (" + 31 + '/' + "0" + 1 + '/' + 1999 + ")");
			}
			parsedValue = BufferWriter.formatDate(theDate);
			break;
		case 7:
			try {
				theDate = new SimpleDateFormat("HH:mm:ss").parse(value);
			} catch (Exception E) {
				throw new Exception("Invalid (" + 13 + ':' + 59 + ':' + 59 + ")");
			}
			parsedValue = BufferWriter.formatTime(theDate);
			break;
		}
		return parsedValue;
	}

	/*
	 * Checks mandatory fields and converts date/time entries. On the first
	 * error a toast is shown and false is returned.
	 */
	private boolean validateEntries(String[] fieldValues) {
		try {
			for (int j = 0; j < fieldSpecs.length; j++) {
				PartInfo spec = fieldSpecs[j];
				// The value is re-read from the editor on each call, so edits made after a failed
				// attempt are checked again.
				String enteredValue = editors[j].getText().toString();
				if (spec.mandatory) {
					// A value of only spaces counts as empty, so a mandatory field holding "   "
					// fails with "<label> is required".
					if (enteredValue == null || enteredValue.trim().length() == 0) {
						throw new Exception(spec.label + " is required");
					}
				}
				if (enteredValue != null) {
					// Values are trimmed before conversion and before storage, so the record never
					// carries surrounding spaces.
					enteredValue = enteredValue.trim();
					// Only fields for which isMarkerType holds are converted; parseDateField
					// returns null for any such type other than 6, 7 and 8.
					if (BufferWriter.isMarkerType(spec.fieldType)) {
						enteredValue = parseDateField(spec.fieldType, enteredValue);
					}
				}
				// Entries before a failing field are already stored, but the false result makes
				// onClick drop the array.
				fieldValues[j] = enteredValue;
			}
		} catch (Exception E) {
			Toast.makeText(getApplicationContext(), E.getMessage(), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * A null value is ignored, and nothing changes if the focused view is not an EditText.
	 */
	private void setFocusedText(String value) {
		if (value != null) {
			View focusedView = getCurrentFocus();
			if (focusedView instanceof EditText) {
				EditText renderer = (EditText) focusedView;
				renderer.setText(value);
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (reqCode) {
			case 1004:
			case 1003:
				// ContactInfoListActivity returns the chosen number or address under this extra,
				// and it is written straight into the focused field.
				setFocusedText(data.getStringExtra("net.belralia.android.selectedItem"));
				break;
			default:
				// Codes 1001 and 1002 end up here; the URI names the contact the user picked.
				Uri contactData = data.getData();
				Cursor cur = null;
				try {
					ContentResolver cr = getContentResolver();
					// Any failure while reading the contact is caught below and leaves the field
					// unchanged; finally closes the cursor.
					cur = cr.query(contactData, null, null, null, null);
					if (cur.moveToFirst()) {
						String contactId = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
						String name = cur.getString(cur
								.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
						switch (reqCode) {
						case 1001:
							Cursor pCur = null;
							try {
								// HAS_PHONE_NUMBER is read as a string and parsed, and a value of
								// 0 skips the phone query.
								if (Integer
										.parseInt(cur.getString(cur
												.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)))> 0) {
									pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
											new String[] { contactId }, null);
									int count = pCur.getCount();
									if (count > 0) {
										// A contact with exactly one number fills the field
										// directly; with several, the user chooses from a list.
										if (count == 1 && pCur.moveToFirst()) {
											setFocusedText(pCur.getString(pCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
										} else {
											String phoneNumbers[] = new String[count];
											int phoneTypes[] = new int[count];
											int i = 0;
											// A new cursor starts before the first row, so
											// moveToNext visits every row from the first, and i
											// fills the parallel number and type arrays.
											while (pCur.moveToNext()) {
												phoneNumbers[i] = pCur
														.getString(pCur
																.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
												phoneTypes[i] = pCur
														.getInt(pCur
																.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
												i++;
											}
											// The list screen gets the contact name, the selection
											// type and indexed value and type extras; its reply
											// comes back with code 1003.
											Intent newi = new Intent(this, ContactInfoListActivity.class);
											newi.putExtra("net.belralia.android.contactName", name);
											newi.putExtra("net.belralia.android.selectionType", 1003);
											newi.putExtra("net.belralia.android.numItems", phoneNumbers.length);
											for (int n = 0; n < phoneNumbers.length; n++) {
												newi.putExtra("net.belralia.android.itemValue" + n, phoneNumbers[n]);
												newi.putExtra("net.belralia.android.itemType" + n, phoneTypes[n]);
											}
											startActivityForResult(newi, 1003);
										}
									}
								}
							} catch (Exception e2) {
							} finally {
								// The phone cursor is closed whether the lookup worked or not.
								if (pCur != null) {
									pCur.close();
								}
							}
							break;
						case 1002:
							// Same flow as the phone case, but it reads e-mail rows, whose DATA
							// column holds the address, with no preliminary check on the contact
							// row.
							Cursor eCur = null;
							try {
								int count;
								eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
										new String[] { contactId }, null);
								count = eCur.getCount();
								if (count > 0) {
									if (count == 1 && eCur.moveToFirst()) {
										setFocusedText(eCur.getString(eCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
									} else {
										String emailAddresses[] = new String[count];
										int emailTypes[] = new int[count];
										int i = 0;
										while (eCur.moveToNext()) {
											emailAddresses[i] = eCur
													.getString(eCur
															.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
											emailTypes[i] = eCur
													.getInt(eCur
															.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
											i++;
										}
										Intent newi = new Intent(this, ContactInfoListActivity.class);
										newi.putExtra("net.belralia.android.contactName", name);
										newi.putExtra("net.belralia.android.selectionType", 1004);
										newi.putExtra("net.belralia.android.numItems", emailAddresses.length);
										for (int n = 0; n < emailAddresses.length; n++) {
											newi.putExtra("net.belralia.android.itemValue" + n, emailAddresses[n]);
											newi.putExtra("net.belralia.android.itemType" + n, emailTypes[n]);
										}
										// The list screen's reply comes back with code 1004 and is
										// handled by the same case as 1003.
										startActivityForResult(newi, 1004);
									}
								}
							} catch (Exception e2) {
							} finally {
								if (eCur != null) {
									eCur.close();
								}
							}
							break;
						}
					}
				} catch (Exception e1) {
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before setContentView, which is called at the end of
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		appInstance = (biNuApp) getApplication();
		resultHandler = ClientSession.getInstance();
		Context context = getApplicationContext();

		/* read in the parameters passed in the intent */
		Intent i = getIntent();
		int labelId;

		imprintId = i.getIntExtra("net.belralia.android.imprId", 0);
		String title = i.getStringExtra("net.belralia.android.title");

		/* soft keys */
		String navSoftKeyLabel = i.getStringExtra("net.belralia.android.navSoftKeylabel");
		String actionSoftKeyLabel = i.getStringExtra("net.belralia.android.actionSoftKeylabel");

		errorMessage = i.getStringExtra("net.belralia.android.displayErrorMsg");

		boolean fullScreen = i.getBooleanExtra("net.belralia.android.isFullScreen", false);
		// The field count defaults to 1; a full-screen form is forced to a single field, so extras
		// for later indexes are not read.
		int noEntries = i.getIntExtra("net.belralia.android.numberOfEntries", 1);
		if(fullScreen) {
			noEntries = 1;
		}
		
		/* Store values for the activity to access */
		editors = new EditText[noEntries];
		fieldSpecs = new PartInfo[noEntries];

		/*
		 * the parent layout. Holds the heading, the body of the form and the
		 * buttons at the bottom.
		 */
		RelativeLayout rl = new RelativeLayout(this);

		/* Create the heading */
		TextView headerControl = new TextView(context);
		// The heading gets id 1, and previousId starts from it so the first label sits below the
		// heading.
		headerControl.setId(labelId = 1);
		headerControl.setText(title);
		headerControl.setGravity(Gravity.CENTER_HORIZONTAL);

		/*
		 * add it to this screens's layout. Using rules makes sure it is the
		 * first text area in the layout
		 */
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addView(headerControl, rp);

		/* 'embed' the action buttons */
		Button actionButton = createButton(3, actionSoftKeyLabel, context);
		Button navButton = createButton(2, navSoftKeyLabel, context);

		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(actionButton, rp);

		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.LEFT_OF, 3);
		rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(navButton, rp);

		boolean showButton = false;
        
		/* phone (3) and e-mail (4) fields get a contact lookup button */
		for (int n = 0; n < noEntries; n++) {
			final int buttType = i.getIntExtra("net.belralia.android.fieldType" + n, 0);
			if (buttType == 3 || buttType == 4) {
				// One button serves every field, so the scan stops at the first phone or e-mail
				// field.
				showButton = true;
				break;
			}
		}
		
		if(showButton) {
			pickContactButton = createButton(4, appInstance.getMessage(207), context);
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.LEFT_OF, 2);
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(pickContactButton, rp);
		}		
		
		/* go through each individual field and configure/create */
		int previousId = labelId;
		for (int j = 0; j < noEntries; j++) {
			PartInfo spec = new PartInfo();
			spec.label = i.getStringExtra("net.belralia.android.label" + j);
			// An absent maxLength gives 20, enforced below by a LengthFilter.
			spec.maxLength = i.getIntExtra("net.belralia.android.maxLength" + j, 20);
			spec.defaultText = i.getStringExtra("net.belralia.android.defaultText" + j);
			spec.mandatory = i.getBooleanExtra("net.belralia.android.isMandatory" + j, false);
			spec.secure = i.getBooleanExtra("net.belralia.android.isSecure" + j, false);
			spec.fieldType = i.getIntExtra("net.belralia.android.fieldType" + j, 0);

			// The label gets its input mask, for example "Start" with type 6 becomes "Start
			// (dd/MM/yyyy)", and the default text is reformatted by BufferWriter before it is
			// shown.
			if (BufferWriter.isMarkerType(spec.fieldType)) {
				/* input is dates/time, create mask based on type */
				StringBuffer buff = new StringBuffer(spec.label);
				buff.append(" (");
				switch (spec.fieldType) {
				case 8:
					buff.append("dd/MM/yyyy HH:mm:ss");
					break;
				case 6:
					buff.append("dd/MM/yyyy");
					break;
				case 7:
					buff.append("HH:mm:ss");
					break;
				}
				buff.append(")");
				spec.label = buff.toString();
				spec.defaultText = BufferWriter.reformatTimestamp(spec.defaultText);
			}
			spec.suppressT9 = i.getBooleanExtra("net.belralia.android.suppressT9" + j, false);
			// This per-field flag makes the editor multi-line, while the activity-wide fullScreen
			// flag picks the layout.
			spec.fullScreen = i.getBooleanExtra("net.belralia.android.fullScreen" + j, false);
			
			fieldSpecs[j] = spec;

			/* create the next field prompt label */
			TextView label = new TextView(context);
			// Labels use ids 100+j and editors 200+j, apart from the heading and button ids 1 to 4
			// that the layout rules refer to.
			label.setId(j + 100);
			label.setText(spec.label);

			/* Create a new EditText as the data entry buffer */
			EditText editor = new EditText(context);
			editor.setId(j + 200);
			editor.setText(spec.defaultText);
			editor.setGravity(Gravity.TOP | Gravity.LEFT);
			if (spec.fullScreen) {
				/* full screen fields wrap over several lines */
				editor.setSingleLine(false);
				editor.setHorizontallyScrolling(false);
			} else {
				editor.setSingleLine(true);
			}

			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(spec.maxLength);
			editor.setFilters(fArray);

			switch (spec.fieldType) {
			case 1:
				// setRawInputType then shows the phone keypad while keeping the number key
				// listener set by setInputType.
				editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				editor.setRawInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 2:
				editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editor.setRawInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 3:
				editor.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 4:
				editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 5:
				editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				break;
			case 6:
				editor.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
				break;
			case 7:
				editor.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
				break;
			case 8:
				editor.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL);
				break;
			}

			if (spec.fullScreen) {
				// Added after the switch so the multi-line flag is combined with the type class
				// chosen above.
				editor.setInputType(editor.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}

			if (spec.secure) {
				editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}

			editor.setOnFocusChangeListener(new TextEntryFocusListener(this));

			// Sends editor clicks to onClick, where their ids match no case.
			editor.setOnClickListener(this);

			editors[j] = editor;

			if (fullScreen) {
				/*
				 * Fullscreen layout puts the field's label at the top of the
				 * screen, above the entry buffer. The entry buffer is below the
				 * label and does not include the action buttons at the bottom.
				 */
				rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.BELOW, previousId);
				rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rl.addView(label, rp);

				rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				rp.addRule(RelativeLayout.BELOW, label.getId());
				// With only one field, the editor fills the space from its label down to just
				// above the action button.
				rp.addRule(RelativeLayout.ABOVE, 3);
				rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rl.addView(editor, rp);
			} else {
				/*
				 * Normal layout puts the field edit buffer immediately after
				 * the label
				 */
				rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.BELOW, previousId);
				rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rl.addView(label, rp);

				/* put the text area below the label */
				rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.BELOW, label.getId());
				rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rl.addView(editor, rp);
				// Only the normal layout advances previousId, so each new label sits below the
				// previous editor.
				previousId = editor.getId();
			}
		}

		/* Render the complete fully parameterized screen */
		setContentView(rl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finishWithResult(Activity.RESULT_CANCELED, null);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} catch (final ProtocolException e) {
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (errorMessage != null) {
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
		}
	}
}
