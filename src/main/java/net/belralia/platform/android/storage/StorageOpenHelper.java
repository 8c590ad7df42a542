/*
 * Defines the SQLite schema: three tables of one shape plus a Session table, each with a unique
 * index, all created when the database file is first made. Schema version 5 is passed to
 * SQLiteOpenHelper, so opening an older file runs onUpgrade, which drops every known table and
 * rebuilds the schema, losing all stored rows. The recreate methods do the same for a single
 * table, and this is how the stores empty it.
 */
package net.belralia.platform.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class StorageOpenHelper extends SQLiteOpenHelper {
    public StorageOpenHelper(Context context, String name) {
        super(context, name, null, 5);
    }

    private static String tableSql(String tableName, String idxName) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table ").append(tableName).append(" (");
        sb.append("Id").append(" integer primary key autoincrement not null,");
        // SQLite ignores the (2) size on an integer column, so Rid can hold any integer.
        sb.append("Rid").append(" integer(2) not null,");
        sb.append("Data").append(" blob not null");
        sb.append(");");
        // The unique index on Rid allows one row per channel, which the upsert methods in
        // StorageDb depend on.
        sb.append("create unique index " + idxName + " ON " + tableName + "(Rid);");
        return sb.toString();
    }

    private static String sessionTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("create table ").append("Session").append(" (");
        sb.append("Id").append(" integer primary key autoincrement not null,");
        sb.append("Rid").append(" integer(2) not null,");
        sb.append("SessType").append(" integer(1) not null,");
        sb.append("Data").append(" blob not null");
        sb.append(");");
        // Session rows are unique per Rid and SessType pair, not per Rid alone.
        sb.append("create unique index ").append("SessionIdx").append(" ON ").append("Session").append("(").append("Rid").append(",").append("SessType").append(");");
        return sb.toString();
    }

    private static void dropTable(String tableName, String idxName, SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS " + idxName);
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    private static void execSql(String sql, SQLiteDatabase db) {
        // execSQL runs only the first statement of a string, so the table and its index go in
        // separate calls.
        for (String statement : sql.split(";")) {
            // String.split drops trailing empty strings, so the closing semicolon adds no empty
            // statement. Each SQL string here yields exactly one create table and one create
            // index.
            db.execSQL(statement);
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        execSql(tableSql("Glyphs", "GlyphIdIdx"), db);
        execSql(sessionTableSql(), db);
        execSql(tableSql("Payloads", "PayloadIdIdx"), db);
        execSql(tableSql("LTSPayloads", "LTSPayloadIdIdx"), db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable("Glyphs", "GlyphIdIdx", db);
        dropTable("Session", "SessionIdx", db);
        dropTable("Payloads", "PayloadIdIdx", db);
        dropTable("LTSPayloads", "LTSPayloadIdIdx", db);
        // onCreate does not create these three tables; the IF EXISTS in dropTable lets the drop
        // succeed whether or not they are present.
        dropTable("Dictionaries", "DictionaryIdIdx", db);
        dropTable("Segments", "SegmentIdIdx", db);
        dropTable("Impressions", "ImpressionIdIdx", db);
        onCreate(db);
    }

    public final void createSession(SQLiteDatabase db) {
        // Uses a plain create table, so it fails if Session already exists. StorageDb calls it
        // only after hasSession reports the table missing.
        execSql(sessionTableSql(), db);
    }

    public final void recreateGlyphs(SQLiteDatabase sqLiteDatabase) {
        dropTable("Glyphs", "GlyphIdIdx", sqLiteDatabase);
        execSql(tableSql("Glyphs", "GlyphIdIdx"), sqLiteDatabase);
    }

    public final void recreatePayloads(SQLiteDatabase sqLiteDatabase) {
        dropTable("Payloads", "PayloadIdIdx", sqLiteDatabase);
        execSql(tableSql("Payloads", "PayloadIdIdx"), sqLiteDatabase);
    }

    public final void recreateLtsPayloads(SQLiteDatabase sqLiteDatabase) {
        dropTable("LTSPayloads", "LTSPayloadIdIdx", sqLiteDatabase);
        execSql(tableSql("LTSPayloads", "LTSPayloadIdIdx"), sqLiteDatabase);
    }
}
