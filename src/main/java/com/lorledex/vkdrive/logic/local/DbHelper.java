/*
 * Defines the SQLite schema for the app's local store: one database file, named by DATABASE_NAME,
 * holding six tables. Each nested class names a table and its columns. The CREATE statements are
 * built from those names plus shared type fragments, so renaming a column constant changes both
 * the schema and every query that uses it. SQLiteOpenHelper calls onCreate on first open of a
 * missing database to run all six statements. The upgrade and downgrade hooks do nothing.
 */
package com.lorledex.vkdrive.logic.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Each fragment starts with a space so it can follow a column name directly, e.g. "Path" +
     * TYPE_TEXT gives "Path TEXT".
     */
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String TYPE_TEXT = " TEXT";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String AUTOINCREMENT = " AUTOINCREMENT";
    private static final String COMMA_SEP = ", ";
    /**
     * IF NOT EXISTS lets a statement run against a file where the table already exists without
     * raising an error.
     */
    private static final String CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";

    /**
     * _ID is INTEGER PRIMARY KEY, so it aliases the SQLite rowid. Callers store the document id
     * here, and a second insert with the same id is rejected by the unique key.
     */
    private static final String SQL_CREATE_LOCAL_DOCUMENTS =
            CREATE_IF_NOT_EXISTS + LocalDocuments.TABLE_NAME + " (" +
                    LocalDocuments._ID + TYPE_INTEGER + PRIMARY_KEY + COMMA_SEP +
                    LocalDocuments.COLUMN_NAME_PATH + TYPE_TEXT + COMMA_SEP +
                    LocalDocuments.COLUMN_NAME_FILENAME + TYPE_TEXT + COMMA_SEP +
                    LocalDocuments.COLUMN_NAME_TYPE + TYPE_INTEGER + COMMA_SEP +
                    LocalDocuments.COLUMN_NAME_EXT + TYPE_TEXT + COMMA_SEP +
                    LocalDocuments.COLUMN_NAME_DATE + TYPE_INTEGER + COMMA_SEP +
                    LocalDocuments.COLUMN_NAME_SIZE + TYPE_INTEGER +
                    " )";

    /**
     * Here the query text, not _ID, is the primary key, so at most one row exists per query string
     * and a REPLACE with the same query overwrites the old row. _ID is a plain integer that
     * callers fill in themselves.
     */
    private static final String SQL_CREATE_SEARCH_HISTORY =
            CREATE_IF_NOT_EXISTS + SearchHistory.TABLE_NAME + " (" +
                    SearchHistory._ID + TYPE_INTEGER + COMMA_SEP +
                    SearchHistory.COLUMN_NAME_QUERY + TYPE_TEXT + PRIMARY_KEY + COMMA_SEP +
                    SearchHistory.COLUMN_NAME_COMPLETE + TYPE_INTEGER + COMMA_SEP +
                    SearchHistory.COLUMN_NAME_COUNT + TYPE_INTEGER + COMMA_SEP +
                    SearchHistory.COLUMN_NAME_DATE + TYPE_INTEGER +
                    " )";

    /**
     * Several preview rows may share one query. They are tied to SearchHistory only by matching
     * query text, with no foreign key.
     */
    private static final String SQL_CREATE_SEARCH_HISTORY_PREVIEWS =
            CREATE_IF_NOT_EXISTS + SearchHistoryPreviews.TABLE_NAME + " (" +
                    SearchHistoryPreviews._ID + TYPE_INTEGER + PRIMARY_KEY + COMMA_SEP +
                    SearchHistoryPreviews.COLUMN_NAME_QUERY + TYPE_TEXT + COMMA_SEP +
                    SearchHistoryPreviews.COLUMN_NAME_PREVIEW + TYPE_TEXT +
                    " )";

    /**
     * AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are deleted,
     * so an old share id cannot later point at a different share.
     */
    private static final String SQL_CREATE_SHARE_HISTORY =
            CREATE_IF_NOT_EXISTS + ShareHistory.TABLE_NAME + " (" +
                    ShareHistory._ID + TYPE_INTEGER + PRIMARY_KEY + AUTOINCREMENT + COMMA_SEP +
                    ShareHistory.COLUMN_NAME_TYPE + TYPE_INTEGER + COMMA_SEP +
                    ShareHistory.COLUMN_NAME_DEST + TYPE_TEXT + COMMA_SEP +
                    ShareHistory.COLUMN_NAME_DEST_TITLE + TYPE_TEXT + COMMA_SEP +
                    ShareHistory.COLUMN_NAME_DATE + TYPE_INTEGER +
                    " )";

    /**
     * ShareID holds a ShareHistory _ID. The link is not enforced by the schema, so deleting a
     * share needs a separate delete on this table.
     */
    private static final String SQL_CREATE_SHARE_HISTORY_DOCS =
            CREATE_IF_NOT_EXISTS + ShareHistoryDocs.TABLE_NAME + " (" +
                    ShareHistoryDocs._ID + TYPE_INTEGER + PRIMARY_KEY + AUTOINCREMENT + COMMA_SEP +
                    ShareHistoryDocs.COLUMN_NAME_SHARE_ID + TYPE_INTEGER + COMMA_SEP +
                    ShareHistoryDocs.COLUMN_NAME_DOC_ID + TYPE_TEXT + COMMA_SEP +
                    ShareHistoryDocs.COLUMN_NAME_DOC_TITLE + TYPE_TEXT + COMMA_SEP +
                    ShareHistoryDocs.COLUMN_NAME_DOC_EXT + TYPE_TEXT + COMMA_SEP +
                    ShareHistoryDocs.COLUMN_NAME_DOC_SIZE + TYPE_INTEGER + COMMA_SEP +
                    ShareHistoryDocs.COLUMN_NAME_DOC_DATE + TYPE_INTEGER +
                    " )";

    /**
     * The user id is the primary key. The class implements BaseColumns, but no _ID column is
     * created for this table.
     */
    private static final String SQL_CREATE_USER_INFO =
            CREATE_IF_NOT_EXISTS + UserInfoOffline.TABLE_NAME + " (" +
                    UserInfoOffline.COLUMN_NAME_ID + TYPE_INTEGER + PRIMARY_KEY + COMMA_SEP +
                    UserInfoOffline.COLUMN_NAME_FULLNAME + TYPE_TEXT + COMMA_SEP +
                    UserInfoOffline.COLUMN_NAME_DOMAIN + TYPE_TEXT +
                    " )";

    public static final String DATABASE_NAME = "LocalFiles.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade or
     * onDowngrade when the two differ.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * No CursorFactory is passed, so default cursors are used. The file is opened lazily on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LOCAL_DOCUMENTS);
        db.execSQL(SQL_CREATE_SEARCH_HISTORY);
        db.execSQL(SQL_CREATE_SEARCH_HISTORY_PREVIEWS);
        db.execSQL(SQL_CREATE_SHARE_HISTORY);
        db.execSQL(SQL_CREATE_SHARE_HISTORY_DOCS);
        db.execSQL(SQL_CREATE_USER_INFO);
    }

    /**
     * With an empty body, raising DATABASE_VERSION only records the new version number and leaves
     * existing tables as they are; onCreate does not run for an existing file.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overriding this replaces the default behaviour, which throws when the stored version is
     * higher than DATABASE_VERSION.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Column names for documents saved on the device. _ID comes from BaseColumns.
     */
    public static abstract class LocalDocuments implements BaseColumns {
        public static final String TABLE_NAME = "LocalDocuments";
        public static final String COLUMN_NAME_PATH = "Path";
        public static final String COLUMN_NAME_FILENAME = "Name";
        public static final String COLUMN_NAME_TYPE = "Type";
        public static final String COLUMN_NAME_EXT = "Ext";
        public static final String COLUMN_NAME_DATE = "Date";
        public static final String COLUMN_NAME_SIZE = "Size";
    }

    public static abstract class SearchHistory implements BaseColumns {
        public static final String TABLE_NAME = "SearchHistory";
        public static final String COLUMN_NAME_QUERY = "Query";
        public static final String COLUMN_NAME_COMPLETE = "Complete";
        public static final String COLUMN_NAME_COUNT = "Count";
        public static final String COLUMN_NAME_DATE = "Date";
    }

    public static abstract class SearchHistoryPreviews implements BaseColumns {
        public static final String TABLE_NAME = "SearchHistoryPreviews";
        public static final String COLUMN_NAME_QUERY = "Query";
        public static final String COLUMN_NAME_PREVIEW = "PreviewURL";
    }

    public static abstract class ShareHistory implements BaseColumns {
        public static final String TABLE_NAME = "ShareHistory";
        public static final String COLUMN_NAME_TYPE = "ShareType";
        public static final String COLUMN_NAME_DEST = "Destination";
        public static final String COLUMN_NAME_DEST_TITLE = "DestinationTitle";
        public static final String COLUMN_NAME_DATE = "Date";
    }

    public static abstract class ShareHistoryDocs implements BaseColumns {
        public static final String TABLE_NAME = "ShareHistoryDocs";
        public static final String COLUMN_NAME_SHARE_ID = "ShareID";
        public static final String COLUMN_NAME_DOC_ID = "Document";
        public static final String COLUMN_NAME_DOC_TITLE = "DocTitle";
        public static final String COLUMN_NAME_DOC_EXT = "DocExt";
        public static final String COLUMN_NAME_DOC_SIZE = "DocSize";
        public static final String COLUMN_NAME_DOC_DATE = "DocDate";
    }

    public static abstract class UserInfoOffline implements BaseColumns {
        public static final String TABLE_NAME = "UserInfoOffline";
        public static final String COLUMN_NAME_ID = "UserID";
        public static final String COLUMN_NAME_FULLNAME = "UserFullName";
        public static final String COLUMN_NAME_DOMAIN = "UserDomain";
    }
}
