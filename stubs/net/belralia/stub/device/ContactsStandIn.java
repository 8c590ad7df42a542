/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. A test registers it with Robolectric.setupContentProvider(ContactsStandIn.class,
 * ContactsContract.AUTHORITY) and adds contacts with add(...). It answers the queries the app makes
 * (all contacts, a contact by its Uri, phone numbers, e-mail addresses, each optionally by contact id) and serves
 * each contact's vCard under Contacts.CONTENT_VCARD_URI/<lookup key>. No app logic.
 */
package net.belralia.stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

    /** One row per contact: id, name, phone number, phone type, e-mail (number or e-mail may be null). */
    private static final List<String[]> contacts = new ArrayList<>();

    public static Uri add(String id, String name, String number, int phoneType, String email) {
        contacts.add(new String[] {id, name, number, String.valueOf(phoneType), email});
        return Uri.withAppendedPath(Contacts.CONTENT_URI, id);
    }

    public static void clear() {
        contacts.clear();
    }

    /** The vCard served for a contact (its lookup key is its id). */
    public static String vCard(String[] c) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + c[1] + "\r\n"
                + (c[2] != null ? "TEL:" + c[2] + "\r\n" : "") + "END:VCARD\r\n";
    }

    public static List<String[]> all() {
        return contacts;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Unlike the real contacts provider, this ignores the projection, the selection text and the
     * sort order, and only the first selection argument filters, taken as a contact id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        String only = args != null && args.length > 0 ? args[0] : null;
        MatrixCursor cur;
        if (path.startsWith("/data/phones")) {
            // The lookup key is just the contact id here, whereas the real provider uses a
            // separate opaque key.
            cur = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.NUMBER, Phone.TYPE});
            for (String[] c : contacts)
                if (c[2] != null && (only == null || only.equals(c[0])))
                    cur.addRow(new Object[] {c[0], c[0], c[2], Integer.valueOf(c[3])});
        } else if (path.startsWith("/data/emails")) {
            // Every e-mail is reported as TYPE_HOME, whatever was added.
            cur = new MatrixCursor(new String[] {Email.CONTACT_ID, Email.DATA, Email.TYPE});
            for (String[] c : contacts)
                if (c[4] != null && (only == null || only.equals(c[0])))
                    cur.addRow(new Object[] {c[0], c[4], Email.TYPE_HOME});
        } else {
            String id = uri.getLastPathSegment();
            cur = new MatrixCursor(new String[] {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
                    Contacts.HAS_PHONE_NUMBER});
            for (String[] c : contacts)
                if (c[0].equals(id) || uri.equals(Contacts.CONTENT_URI))
                    cur.addRow(new Object[] {c[0], c[0], c[1], c[2] != null ? "1" : "0"});
        }
        return cur;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String key = uri.getLastPathSegment();
        for (String[] c : contacts) {
            if (c[0].equals(key)) {
                try {
                    File f = File.createTempFile("vcard", ".vcf");
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(vCard(c).getBytes("UTF-8"));
                    }
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY),
                            0, AssetFileDescriptor.UNKNOWN_LENGTH);
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every Uri, whereas the real provider returns a MIME type; insert,
        // delete and update likewise change nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
