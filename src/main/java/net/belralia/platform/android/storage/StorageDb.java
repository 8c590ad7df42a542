/*
 * Wraps one SQLiteDatabase opened through StorageOpenHelper and gives the stores per-channel
 * access to three tables with one layout: Glyphs, Payloads and LTSPayloads. Each row holds a
 * channel number in Rid and a blob in Data. Save methods upsert by Rid, load methods return the
 * matching row's Data or null, and reset methods drop and recreate a table. open must run before
 * any other instance call, and after close, ensureOpen reopens the database. The static writers
 * build binary records in a BufferWriter behind a four-byte header.
 */
package net.belralia.platform.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.belralia.encoding.BufferWriter;

public final class StorageDb {
    private SQLiteDatabase db;
    private StorageOpenHelper openHelper;
    /**
     * Reused by every save method and cleared at the start of each one, so saves on one instance
     * must not run at the same time.
     */
    private ContentValues vals;

    /**
     * Leaves the helper and values unset, so the instance methods need the Context constructor.
     */
    public StorageDb() {
    }

    public StorageDb(Context context) {
        this.openHelper = new StorageOpenHelper(context, "binu.db");
        this.vals = new ContentValues();
    }

    /**
     * Needed after close. A failing query on Session counts as a missing table and triggers its
     * creation.
     */
    public final void ensureOpen() {
        if (!this.db.isOpen()) {
            this.db = this.openHelper.getWritableDatabase();
        }
        if (!hasSession()) {
            this.openHelper.createSession(this.db);
        }
    }

    public final void close() {
        // After this, queries from the stores fail until ensureOpen or open reopens the database.
        this.db.close();
    }

    public final boolean hasSession() {
        boolean exists = true;
        Cursor cursor = null;
        try {
            cursor = this.db.query("Session", null, null, null, null, null, null);
        } catch (Exception e) {
            exists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    public final StorageDb open() {
        this.db = this.openHelper.getWritableDatabase();
        return this;
    }

    public final void resetGlyphs() {
        this.openHelper.recreateGlyphs(this.db);
    }

    public final void resetPayloads() {
        this.openHelper.recreatePayloads(this.db);
    }

    public final byte[] loadPayload(int channel) {
        byte[] buf;
        Cursor cursor = null;
        try {
            cursor = this.db.rawQuery("SELECT Id,Data FROM Payloads WHERE Rid=?", new String[]{"" + channel});
            // Rid has a unique index, so there is at most one row. A missing row or a null Data
            // gives null.
            buf = cursor.moveToNext() && !cursor.isNull(1) ? cursor.getBlob(1) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return buf;
    }

    public final long savePayload(int channel, byte[] blob, int size) {
        // Only the first size bytes are copied, because callers pass a reused buffer that is
        // larger than the encoded record.
        byte[] buf = new byte[size];
        System.arraycopy(blob, 0, buf, 0, size);
        this.vals.clear();
        this.vals.put("Rid", Integer.valueOf(channel));
        this.vals.put("Data", buf);
        Cursor cursor = null;
        try {
            cursor = this.db.rawQuery("SELECT Id,Data FROM Payloads WHERE Rid=?", new String[]{channel + ""});
            // With no existing row the record is inserted, and the result is the new row id or -1
            // on failure. Otherwise the row found for this channel is updated in place by its Id.
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return this.db.insert("Payloads", null, this.vals);
            }
            long id = cursor.getInt(0);
            if (this.db.update("Payloads", this.vals, "Id=" + id, null) == 1) {
                return id;
            }
            // An update that changes anything other than exactly one row throws instead of
            // returning an id.
            throw new SQLException("Record " + id + " update failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final byte[] loadLtsPayload(int channel) {
        byte[] buf;
        Cursor cursor = null;
        try {
            // Same lookup as loadPayload, on the LTSPayloads table.
            cursor = this.db.rawQuery("SELECT Id,Data FROM LTSPayloads WHERE Rid=?", new String[]{"" + channel});
            buf = cursor.moveToNext() && !cursor.isNull(1) ? cursor.getBlob(1) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return buf;
    }

    /**
     * Same upsert as savePayload, on LTSPayloads, so each channel keeps only its latest record.
     */
    public final long saveLtsPayload(int channel, byte[] blob, int size) {
        byte[] buf = new byte[size];
        System.arraycopy(blob, 0, buf, 0, size);
        this.vals.clear();
        this.vals.put("Rid", Integer.valueOf(channel));
        this.vals.put("Data", buf);
        Cursor cursor = null;
        try {
            cursor = this.db.rawQuery("SELECT Id,Data FROM LTSPayloads WHERE Rid=?", new String[]{channel + ""});
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return this.db.insert("LTSPayloads", null, this.vals);
            }
            long id = cursor.getInt(0);
            if (this.db.update("LTSPayloads", this.vals, "Id=" + id, null) == 1) {
                return id;
            }
            throw new SQLException("Record " + id + " update failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void resetLtsPayloads() {
        this.openHelper.recreateLtsPayloads(this.db);
    }

    /**
     * Upserts into Glyphs by channel. GlyphStore ignores the returned id, and an exception from
     * here ends its save loop before the glyph base moves.
     */
    public final long saveGlyph(int channel, byte[] blob, int size) {
        byte[] buf = new byte[size];
        System.arraycopy(blob, 0, buf, 0, size);
        this.vals.clear();
        this.vals.put("Rid", Integer.valueOf(channel));
        this.vals.put("Data", buf);
        Cursor cursor = null;
        try {
            cursor = this.db.rawQuery("SELECT Id,Data FROM Glyphs WHERE Rid=?", new String[]{channel + ""});
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return this.db.insert("Glyphs", null, this.vals);
            }
            long id = cursor.getInt(0);
            if (this.db.update("Glyphs", this.vals, "Id=" + id, null) == 1) {
                return id;
            }
            throw new SQLException("Record " + id + " update failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an open cursor over every glyph row, with Rid in column 0 and Data in column 1; the
     * caller must close it.
     */
    public final Cursor queryGlyphs() {
        return this.db.rawQuery("SELECT Rid,Data FROM Glyphs", null);
    }

    // Writes a placeholder length, the record type and a constant 1.
    private static void writeHeader(int stype, BufferWriter bw) {
        bw.writeShort(0);
        bw.writeByte((byte) stype);
        bw.writeByte((byte) 1);
    }

    // Each record writer patches the final length into the header slot.
    public static int writeSession(String usrId, long stamp, String bds, int groups, short clientId, BufferWriter out) {
        // Record type 10 writes a zero long after the header, then the fields in this fixed order.
        writeHeader(10, out);
        out.writeLong(0L);
        out.writeString(usrId);
        out.writeLong(stamp);
        out.writeString(bds);
        out.writeInt(groups);
        out.writeShort(clientId);
        // The returned value is the same end position that is written into the header.
        int end = out.getPosition();
        out.reset();
        out.writeShort(end);
        return end;
    }

    public static int writeString(int strId, String stData, BufferWriter out) {
        // Record type 14 carries a string id followed by its text.
        writeHeader(14, out);
        out.writeInt(strId);
        out.writeString(stData);
        int end = out.getPosition();
        out.reset();
        out.writeShort(end);
        return end;
    }

    public static int writeBlob(int size, int strId, int valueId, byte[] blob, BufferWriter out) {
        writeHeader(12, out);
        out.writeInt(size);
        out.writeInt(strId);
        out.writeInt(valueId);
        out.writeBytes(blob, valueId);
        int end = out.getPosition();
        out.reset();
        out.writeShort(end);
        return end;
    }
}
