/*
 * Provides the document collections DocumentManager keys by document id: the list, global search
 * results, pending deletions, selection, active downloads and error ids.
 */
package com.lorledex.vkdrive.logic;

import android.util.SparseArray;

import com.lorledex.vkdrive.data.DocumentItem;

import java.util.HashSet;

public interface DocumentsStorage
{
    SparseArray<DocumentItem> getDocuments();
    SparseArray<DocumentItem> getDocumentsGlobalSearch();
    SparseArray<DocumentItem> getDeleted();
    SparseArray<DocumentItem> getSelected();

    SparseArray<FileDownloader> getDownloads();

    HashSet<Integer> getErrors();
}
