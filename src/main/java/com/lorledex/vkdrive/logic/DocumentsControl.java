/*
 * Callbacks that DocumentManager uses on its screen: redrawing rows, saving the current search to
 * history, reporting offline mode and reaching both managers.
 */
package com.lorledex.vkdrive.logic;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;

public interface DocumentsControl
{
    void updateChilds(DocumentItem deleteItem);
    void onPreview(String url);
    boolean searchGlobal(boolean loadMore);
    void saveCurrentSearchInHistory(boolean successful);
    LocalFilesManager getLocalManager();
    DocumentManager getDocumentManager();
    boolean isOffline();
}
