/*
 * Keeps the app's offline data in the SQLite database that DbHelper defines: which documents were
 * saved to external storage and at what relative path, the search history with its preview URLs,
 * the share history with its documents, and the last signed-in user. A single, lazily built
 * instance owns one DbHelper; each method opens the database through it and closes only its own
 * cursors. Paths are stored relative to the external storage root and resolved with File when
 * read, and getFilePath and removeLocalDocument keep rows and files in step. Read methods that
 * join a parent table to child rows fold the rows back into one object per parent id.
 */
package com.lorledex.vkdrive.logic.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.SparseArray;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.data.SearchHistoryResult;
import com.lorledex.vkdrive.data.ShareItem;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.vk.sdk.api.model.VKList;

import java.io.File;
import java.util.ArrayList;

public class LocalFilesManager {
    /**
     * Set on the first getInstance call. There is no locking, so two threads making that first
     * call at once may each build a manager.
     */
    private static LocalFilesManager _instance;

    /**
     * Directory under the external storage root that holds downloaded files. logout with
     * deleteFiles removes this whole tree.
     */
    public static final String LOCAL_DIRECTORY = "/vkDrive/";
    /**
     * Format for a single-value query, filled in as column, then table.
     */
    private final String SELECT_MAX = "SELECT MAX(%s) FROM %s";
    private final String DESC = " DESC";

    private DbHelper _dbHelper;

    /**
     * Only the Context passed on the first call reaches DbHelper; later calls ignore their
     * argument.
     */
    public static LocalFilesManager getInstance(Context context) {
        if (_instance == null) _instance = new LocalFilesManager(context);
        return _instance;
    }

    private LocalFilesManager(Context context) {
        _dbHelper = new DbHelper(context);
    }

    /**
     * Uses the document id as the row id, so a document already recorded is not inserted again.
     * SQLiteDatabase.insert reports that by returning -1 rather than throwing, and the existing
     * row keeps its old data; use updateLocalFile to change it.
     */
    public void addLocalFile(DocumentItem item) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        VKApeDocument doc = item.getDoc();

        ContentValues values = new ContentValues();
        values.put(DbHelper.LocalDocuments._ID, doc.id);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_PATH, item.getPath());
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_FILENAME, doc.title);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_TYPE, doc.type);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_EXT, doc.ext);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_DATE, doc.date);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_SIZE, doc.size);

        db.insert(DbHelper.LocalDocuments.TABLE_NAME, null, values);
    }

    /**
     * Returns the stored path exactly as saved, or null when no row has this id. It does not check
     * the disk; getFilePath does that.
     */
    public String getLocalFilePath(int fileId) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String[] projection = {DbHelper.LocalDocuments._ID, DbHelper.LocalDocuments.COLUMN_NAME_PATH};
        String selection = DbHelper.LocalDocuments._ID + " = ?";
        String[] selectionArgs = {String.valueOf(fileId)};

        Cursor cursor = db.query(
                DbHelper.LocalDocuments.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        // An empty cursor means the document was never recorded. The cursor is closed before
        // returning.
        if (cursor.getCount() <= 0) { cursor.close(); return null; }
        cursor.moveToFirst();
        String result = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_PATH));
        cursor.close();

        return result;
    }

    /**
     * Removes only the database row, not the file.
     */
    private void removeLocalFile(int fileId) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        String selection = DbHelper.LocalDocuments._ID + " = ?";
        String[] selectionArgs = {String.valueOf(fileId)};

        db.delete(DbHelper.LocalDocuments.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Changes only the path column of the row with this id. Nothing is added if the id is unknown.
     */
    public void updateLocalFilePath(int fileId, String filePath) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_PATH, filePath);

        String selection = DbHelper.LocalDocuments._ID + " = ?";
        String[] selectionArgs = {String.valueOf(fileId)};

        db.update(DbHelper.LocalDocuments.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Overwrites every column except the id with values from the item, matching the row by the
     * document's id. If no such row exists, nothing is written.
     */
    public void updateLocalFile(DocumentItem item) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        VKApeDocument doc = item.getDoc();

        ContentValues values = new ContentValues();
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_PATH, item.getPath());
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_FILENAME, doc.title);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_TYPE, doc.type);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_EXT, doc.ext);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_DATE, doc.date);
        values.put(DbHelper.LocalDocuments.COLUMN_NAME_SIZE, doc.size);

        String selection = DbHelper.LocalDocuments._ID + " = ?";
        String[] selectionArgs = {String.valueOf(doc.id)};

        db.update(DbHelper.LocalDocuments.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Resolves the stored relative path against external storage. Example: a stored
     * "/vkDrive/a.pdf" is checked as that file under the storage root. If the file is missing, the
     * row is deleted and null is returned, so later calls return null from the lookup without
     * touching the disk.
     */
    public String getFilePath(int fileId) {
        String filePath = getLocalFilePath(fileId);
        if (filePath == null) return null;

        // Drop the stale record when the file is gone from storage
        File file = new File(Environment.getExternalStorageDirectory(), filePath);
        if (!file.exists()) { removeLocalFile(fileId); return null; }

        return filePath;
    }

    /**
     * Does nothing for an item that is not local. Otherwise it deletes the file if present, then
     * the row, then clears the item's path so the in-memory item matches the database.
     */
    public void removeLocalDocument(DocumentItem item) {
        if (!item.isLocal()) return;

        File file = new File(Environment.getExternalStorageDirectory(), item.getPath());
        if (file.exists()) file.delete();
        removeLocalFile(item.getDoc().id);
        item.setLocalPath(null);
    }

    /**
     * Removes every document record but leaves the files on disk.
     */
    public void clearLocalFiles() {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.delete(DbHelper.LocalDocuments.TABLE_NAME, null, null);
    }

    /**
     * Clears the document, search and share tables but not UserInfoOffline. With deleteFiles the
     * whole LOCAL_DIRECTORY tree is removed; with false the files stay on disk with no rows
     * pointing at them.
     */
    public void logout(boolean deleteFiles) {
        clearLocalFiles();
        clearSearchHistory();
        clearShareHistory();
        if (deleteFiles) deleteRecursive(new File(Environment.getExternalStorageDirectory() + LOCAL_DIRECTORY));
    }

    /**
     * Depth first: children are deleted before their directory, because a non-empty directory
     * cannot be deleted.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles()) deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Type 0 selects all rows; any other value returns only rows of that type. Each row becomes a
     * VKApeDocument with id, title, type, ext, date and size set; the path is not carried onto it.
     */
    public VKList<VKApeDocument> getLocalFiles(int type) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String[] projection = {
                DbHelper.LocalDocuments._ID, DbHelper.LocalDocuments.COLUMN_NAME_PATH,
                DbHelper.LocalDocuments.COLUMN_NAME_FILENAME, DbHelper.LocalDocuments.COLUMN_NAME_TYPE,
                DbHelper.LocalDocuments.COLUMN_NAME_EXT, DbHelper.LocalDocuments.COLUMN_NAME_DATE,
                DbHelper.LocalDocuments.COLUMN_NAME_SIZE
        };
        // With type 0, the selection and its arguments must both be null, because a bound argument
        // with no placeholder makes the query fail.
        String selection = (type == 0) ? null : DbHelper.LocalDocuments.COLUMN_NAME_TYPE + " = ?";
        String[] selectionArgs = {String.valueOf(type)};

        Cursor cursor = db.query(
                DbHelper.LocalDocuments.TABLE_NAME,
                projection,
                selection,
                (type == 0) ? null : selectionArgs,
                null,
                null,
                null
        );

        VKList<VKApeDocument> result = new VKList<>();

        if (cursor.getCount() <= 0) { cursor.close(); return result; }
        if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
            VKApeDocument doc = new VKApeDocument();
            doc.id = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments._ID));
            doc.title = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_FILENAME));
            doc.type = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_TYPE));
            doc.ext = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_EXT));
            doc.date = cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_DATE));
            doc.size = cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_SIZE));
            cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.LocalDocuments.COLUMN_NAME_PATH));

            result.add(doc);
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Returns the highest search _ID. MAX over an empty table yields NULL, which getInt reads as
     * 0, so the first search gets id 1. It is called inside addSearchHistory's open transaction.
     */
    private int getMaxSearchIdNoClose() {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String query = String.format(SELECT_MAX, DbHelper.SearchHistory._ID, DbHelper.SearchHistory.TABLE_NAME);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() <= 0) { cursor.close(); return 0; }
        cursor.moveToFirst();
        int maxId = cursor.getInt(0);
        cursor.close();

        return maxId;
    }

    /**
     * Deletes every preview row for this query text. The matching SearchHistory row is left for
     * the caller to handle.
     */
    private void clearPreviewsNoClose(String query) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        String selection = DbHelper.SearchHistoryPreviews.COLUMN_NAME_QUERY + " = ?";
        String[] selectionArgs = { query };

        db.delete(DbHelper.SearchHistoryPreviews.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Saves one search inside a transaction so the history row and its previews are written
     * together. The new row takes the highest _ID plus one, and the REPLACE on the query key drops
     * any older row for the same query, so a repeated search moves to the newest id. Example: ids
     * 1 to 3 exist and "cats" had id 2; saving "cats" again gives it id 4 and leaves ids 1 and 3.
     * Its old previews are deleted before the new ones are added, and null entries are skipped.
     */
    public void addSearchHistory(String query, boolean complete, ArrayList<String> previews, int count, long date) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.beginTransaction();

        int newSearchId = getMaxSearchIdNoClose() + 1;

        ContentValues values = new ContentValues();
        values.put(DbHelper.SearchHistory._ID, newSearchId);
        values.put(DbHelper.SearchHistory.COLUMN_NAME_QUERY, query);
        values.put(DbHelper.SearchHistory.COLUMN_NAME_COMPLETE, complete ? 1 : 0);
        values.put(DbHelper.SearchHistory.COLUMN_NAME_COUNT, count);
        values.put(DbHelper.SearchHistory.COLUMN_NAME_DATE, date);
        // REPLACE deletes any existing row with the same Query key before inserting; this is what
        // moves a repeated query to its new id.
        db.replace(DbHelper.SearchHistory.TABLE_NAME, null, values);

        clearPreviewsNoClose(query);
        for (String previewURL : previews) {
            if (previewURL == null) continue;
            ContentValues valuesPreview = new ContentValues();
            valuesPreview.put(DbHelper.SearchHistoryPreviews.COLUMN_NAME_QUERY, query);
            valuesPreview.put(DbHelper.SearchHistoryPreviews.COLUMN_NAME_PREVIEW, previewURL);
            db.replace(DbHelper.SearchHistoryPreviews.TABLE_NAME, null, valuesPreview);
        }

        // Marking success before endTransaction commits the work; endTransaction alone would roll
        // the whole save back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes the history row and its previews for an exact query match. An unknown query deletes
     * nothing.
     */
    public void removeSearchHistory(String query) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        String selection = DbHelper.SearchHistory.COLUMN_NAME_QUERY + " = ?";
        String[] selectionArgs = { query };

        db.delete(DbHelper.SearchHistory.TABLE_NAME, selection, selectionArgs);
        clearPreviewsNoClose(query);
    }

    /**
     * The LEFT JOIN yields one row per preview, or a single row with a null preview when a query
     * has none. Rows are grouped back into one result per history _ID. Because SparseArray keeps
     * its keys sorted, the list is built from the highest _ID to the lowest regardless of the SQL
     * order; since addSearchHistory assigns increasing ids, that puts the most recently saved
     * search first.
     */
    public ArrayList<SearchHistoryResult> getSearchHistory() {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String query =
                "SELECT " +
                        "history." + DbHelper.SearchHistory._ID + ", " +
                        "history." + DbHelper.SearchHistory.COLUMN_NAME_QUERY + ", " +
                        "history." + DbHelper.SearchHistory.COLUMN_NAME_COUNT + ", " +
                        "history." + DbHelper.SearchHistory.COLUMN_NAME_DATE + ", " +
                        "preview." + DbHelper.SearchHistoryPreviews.COLUMN_NAME_PREVIEW + ", " +
                        "history." + DbHelper.SearchHistory.COLUMN_NAME_COMPLETE + " " +
                "FROM "    + DbHelper.SearchHistory.TABLE_NAME + " history  " +
                "LEFT JOIN " + DbHelper.SearchHistoryPreviews.TABLE_NAME + " preview " +
                    "ON history." + DbHelper.SearchHistory.COLUMN_NAME_QUERY + " = " + "preview." + DbHelper.SearchHistoryPreviews.COLUMN_NAME_QUERY + " " +
                "ORDER BY " +
                        DbHelper.SearchHistory.COLUMN_NAME_DATE + DESC;

        Cursor cursor = db.rawQuery(query, null);

        ArrayList<SearchHistoryResult> result = new ArrayList<>();

        // An empty history returns an empty list, not null.
        if (cursor.getCount() <= 0) { cursor.close(); return result; }

        SparseArray<SearchHistoryResult> resultSparse = new SparseArray<>();

        if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
            int _id = cursor.getInt(0);
            // The first row seen for an _ID builds the result; later rows with the same _ID only
            // add their preview.
            SearchHistoryResult item = resultSparse.get(_id);
            if (item == null) {
                String searchQuery = cursor.getString(1);
                int count = cursor.getInt(2);
                long date = cursor.getLong(3);
                // Complete is stored as 1 or 0, so any positive value reads as true.
                boolean complete = cursor.getInt(5) > 0;
                item = new SearchHistoryResult(searchQuery, count, date, complete);
                resultSparse.append(_id, item);
            }
            String previewURL = cursor.getString(4);
            if (previewURL != null) item.addPreview(previewURL);
            cursor.moveToNext();
        }

        // Newest ids first
        for (int i = resultSparse.size() - 1; i >= 0; i--)  result.add(resultSparse.get(resultSparse.keyAt(i)));
        resultSparse.clear();
        cursor.close();

        return result;
    }

    /**
     * Empties both search tables. The next saved search gets _ID 1 again, since the max lookup
     * then returns 0.
     */
    public void clearSearchHistory() {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.delete(DbHelper.SearchHistory.TABLE_NAME, null, null);
        db.delete(DbHelper.SearchHistoryPreviews.TABLE_NAME, null, null);
    }

    /**
     * Reuses an existing share that matches type, destination and date exactly; otherwise it
     * inserts a new ShareHistory row whose AUTOINCREMENT id links the documents. Each document is
     * then added as a ShareHistoryDocs row, so a second call with the same key appends documents
     * to that share instead of creating another.
     */
    public void addShareHistory(int shareType, String shareDestination, String shareDestinationTitle, ArrayList<VKApeDocument> items, long date) {
        int tempShareId = getShareHistoryId(shareType, shareDestination, date);
        long newShareId = tempShareId;
        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        if (tempShareId < 0) {
            ContentValues values = new ContentValues();

            values.put(DbHelper.ShareHistory.COLUMN_NAME_TYPE, shareType);
            values.put(DbHelper.ShareHistory.COLUMN_NAME_DEST, shareDestination);
            values.put(DbHelper.ShareHistory.COLUMN_NAME_DEST_TITLE, shareDestinationTitle);
            values.put(DbHelper.ShareHistory.COLUMN_NAME_DATE, date);

            // insert returns the new row id, or -1 on failure; in that case the check below skips
            // the documents.
            newShareId = db.insert(DbHelper.ShareHistory.TABLE_NAME, null, values);
        }

        if (newShareId >= 0) {
            // One ContentValues is reused across the loop. Every column is put again for each
            // document, so no value carries over from the previous one.
            ContentValues values = new ContentValues();
            for (VKApeDocument item : items) {
                values.put(DbHelper.ShareHistoryDocs.COLUMN_NAME_SHARE_ID, newShareId);
                values.put(DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_ID, item.getDocIdentifier());
                values.put(DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_TITLE, item.title);
                values.put(DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_EXT, item.ext);
                values.put(DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_SIZE, item.size);
                values.put(DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_DATE, item.date);

                db.insert(DbHelper.ShareHistoryDocs.TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Applies no destination filter, so every share is returned.
     */
    public ArrayList<ShareItem> getShareHistory() {
        return getShareHistory(null);
    }

    /**
     * A non-null destination adds a WHERE clause with a bound argument, so only shares sent there
     * are returned; null returns all shares. The LEFT JOIN gives one row per document, and rows
     * are grouped into one ShareItem per share _ID, listed from the highest id to the lowest.
     */
    public ArrayList<ShareItem> getShareHistory(String destination) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String query =
                "SELECT " +
                        "history." + DbHelper.ShareHistory._ID + ", " +
                        "history." + DbHelper.ShareHistory.COLUMN_NAME_TYPE + ", " +
                        "history." + DbHelper.ShareHistory.COLUMN_NAME_DEST + ", " +
                        "history." + DbHelper.ShareHistory.COLUMN_NAME_DEST_TITLE + ", " +
                        "history." + DbHelper.ShareHistory.COLUMN_NAME_DATE + ", " +

                        "preview." + DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_ID + ", " +
                        "preview." + DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_TITLE + ", " +
                        "preview." + DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_EXT + ", " +
                        "preview." + DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_SIZE + ", " +
                        "preview." + DbHelper.ShareHistoryDocs.COLUMN_NAME_DOC_DATE + " " +
                "FROM "    + DbHelper.ShareHistory.TABLE_NAME + " history  " +
                    "LEFT JOIN " + DbHelper.ShareHistoryDocs.TABLE_NAME + " preview " +
                    "ON history." + DbHelper.ShareHistory._ID + " = " + "preview." + DbHelper.ShareHistoryDocs.COLUMN_NAME_SHARE_ID + (destination != null ? " " + "WHERE history." + DbHelper.ShareHistory.COLUMN_NAME_DEST + " = ?" : "");

        Cursor cursor = db.rawQuery(query, destination != null ? new String[] { destination } : null);

        ArrayList<ShareItem> result = new ArrayList<>();

        if (cursor.getCount() <= 0) { cursor.close(); return result; }

        SparseArray<ShareItem> resultSparse = new SparseArray<>();

        if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
            int _id = cursor.getInt(0);
            ShareItem item = resultSparse.get(_id);
            if (item == null) {
                int shareType =  cursor.getInt(1);
                String shareDestination = cursor.getString(2);
                String shareDestinationTitle = cursor.getString(3);
                long shareDate = cursor.getLong(4);
                item = new ShareItem(_id, shareType, shareDestination, shareDestinationTitle, shareDate);
                resultSparse.append(_id, item);
            }
            // Document identifier is stored as "<ownerId>_<docId>"
            String docIdentifier = cursor.getString(5);
            // A share with no documents joins to one row without any: the share is kept empty.
            if (docIdentifier == null) {
                cursor.moveToNext();
                continue;
            }
            String docIdentifierParts[] = docIdentifier.split("_");
            // An identifier with no "_" part or a non-numeric doc id is logged, and that document
            // is skipped while the share is kept. Example: "123_456" gives owner "123" and docId
            // 456.
            try {
                int docId = Integer.valueOf(docIdentifierParts[1]);
                String docOwnerId = docIdentifierParts[0];
                String docTitle = cursor.getString(6);
                String docExt = cursor.getString(7);
                long docSize = cursor.getLong(8);
                long docDate = cursor.getLong(9);
                item.addDoc(docOwnerId,docId,docTitle,docExt,docSize,docDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }

        // Newest ids first
        for (int i = resultSparse.size() - 1; i >= 0; i--)  result.add(resultSparse.get(resultSparse.keyAt(i)));
        resultSparse.clear();
        cursor.close();

        return result;
    }

    /**
     * Finds a share by exact type, destination and date and returns its id, or -1 when none
     * matches; if several match, the first row returned wins. The number arguments are bound as
     * strings, which SQLite converts to match the INTEGER columns.
     */
    private int getShareHistoryId(int shareType, String shareDestination, long date) {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String[] projection = { DbHelper.ShareHistory._ID };

        String selection = DbHelper.ShareHistory.COLUMN_NAME_TYPE + " = ? AND " +
                DbHelper.ShareHistory.COLUMN_NAME_DEST + " = ? AND " +
                DbHelper.ShareHistory.COLUMN_NAME_DATE + " = ?";

        String[] selectionArgs = { String.valueOf(shareType), shareDestination, String.valueOf(date) };

        Cursor cursor = db.query(
                DbHelper.ShareHistory.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        if (cursor.getCount() <= 0) { cursor.close(); return -1; }
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();

        return result;
    }

    /**
     * Empties both share tables. New ids keep rising afterwards, because AUTOINCREMENT remembers
     * the highest id already used.
     */
    public void clearShareHistory() {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.delete(DbHelper.ShareHistory.TABLE_NAME, null, null);
        db.delete(DbHelper.ShareHistoryDocs.TABLE_NAME, null, null);
    }

    /**
     * Deletes the share, then its documents by ShareID, since the schema does not remove them
     * automatically.
     */
    public void removeShareHistory(int id) {
        SQLiteDatabase db = _dbHelper.getWritableDatabase();

        String selection = DbHelper.ShareHistory._ID + " = ?";
        String[] selectionArgs = { String.valueOf(id) };

        db.delete(DbHelper.ShareHistory.TABLE_NAME, selection, selectionArgs);

        selection = DbHelper.ShareHistoryDocs.COLUMN_NAME_SHARE_ID + " = ?";
        selectionArgs = new String[] { String.valueOf(id) };

        db.delete(DbHelper.ShareHistoryDocs.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Keeps a single stored user by emptying the table before the insert. The first and last names
     * are saved joined by one space in the full-name column. A null user leaves the stored row
     * untouched.
     */
    public void updateUserInfo(VKApeUser user) {
        if (user == null) return;
        SQLiteDatabase db = _dbHelper.getWritableDatabase();
        db.delete(DbHelper.UserInfoOffline.TABLE_NAME, null, null);

        ContentValues values = new ContentValues();
        values.put(DbHelper.UserInfoOffline.COLUMN_NAME_ID, user.id);
        values.put(DbHelper.UserInfoOffline.COLUMN_NAME_FULLNAME, String.format("%s %s", user.first_name, user.last_name));
        values.put(DbHelper.UserInfoOffline.COLUMN_NAME_DOMAIN, user.domain);
        db.insert(DbHelper.UserInfoOffline.TABLE_NAME, null, values);
    }

    /**
     * Returns null when no user has been stored. The saved full name is read back into first_name
     * and last_name stays unset, so a caller sees the joined "First Last" string as first_name.
     */
    public VKApeUser getUserInfo() {
        SQLiteDatabase db = _dbHelper.getReadableDatabase();

        String[] projection = {
                DbHelper.UserInfoOffline.COLUMN_NAME_ID, DbHelper.UserInfoOffline.COLUMN_NAME_FULLNAME,
                DbHelper.UserInfoOffline.COLUMN_NAME_DOMAIN
        };

        Cursor cursor = db.query(
                DbHelper.UserInfoOffline.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                null
        );

        if (cursor.getCount() <= 0) { cursor.close(); return null; }

        cursor.moveToFirst();

        VKApeUser user = new VKApeUser();
        user.id = cursor.getInt(0);
        user.first_name = cursor.getString(1);
        user.domain = cursor.getString(2);

        cursor.close();

        return user;
    }

}
