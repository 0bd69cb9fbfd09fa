/*
 * Loads the share history from local storage. As a side effect, it adds any shared document
 * missing from the given map, so the history can be shown against full document items. Added items
 * are keyed by document id, marked as not the user's own, and pointed at their local file path.
 */
package com.lorledex.vkdrive.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.SparseArray;

import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;

import java.util.ArrayList;

public class ShareTaskLoader extends AsyncTaskLoader<ArrayList<ShareItem>> {

    private SparseArray<DocumentItem> _documents;
    private LocalFilesManager _localManager;

    public ShareTaskLoader(Context context, SparseArray<DocumentItem> documents, LocalFilesManager localManager) {
        super(context);
        _localManager = localManager;
        _documents = documents;
    }

    @Override
    public ArrayList<ShareItem> loadInBackground() {

        ArrayList<ShareItem> shareHistory = _localManager.getShareHistory();
        for (ShareItem item : shareHistory) {
            ArrayList<ShareItem.DocShortInfo> docs = item.getDocsInfos();
            for (ShareItem.DocShortInfo shortInfo : docs)
                if (_documents.get(shortInfo.docId) == null) {
                    VKApeDocument doc = new VKApeDocument();
                    doc.id = shortInfo.docId;
                    doc.title = shortInfo.title;
                    doc.ext = shortInfo.ext;
                    doc.size = shortInfo.size;
                    doc.date = shortInfo.date;
                    DocumentItem sharedDoc = new DocumentItem(doc);
                    sharedDoc.setMy(false);
                    sharedDoc.setLocalPath(_localManager.getFilePath(shortInfo.docId));
                    _documents.put(shortInfo.docId, sharedDoc);
                }
        }

        return shareHistory;
    }
}
