/*
 * Drives what happens to documents in the list: opening on tap, the long-press action sheet,
 * downloads, renaming, adding another user's document to one's own, and deleting with undo. The
 * document list, pending deletions and active downloads are sparse arrays keyed by document id,
 * taken from a DocumentsStorage. DocumentsControl.updateChilds tells the screen to redraw. A tap
 * goes through clickDocument, which tries openDocument for an internal viewer and then
 * startDownload, whose load listener can open the finished file in another app. Deletion has two
 * steps: deleteDocument hides items at once, a 3000 ms timer or the next delete sends them to the
 * server, and the snackbar's undo restores them.
 */
package com.lorledex.vkdrive.logic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter;
import com.lorledex.vkdrive.ui.fragments.DialogFragmentEditDoc;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocs;
import com.cocosw.bottomsheet.BottomSheet;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as ShareManager's listener, so share results come back to onExternalShareNoLocal and
 * onShareDestinationSelected.
 */
public class DocumentManager implements ShareManager.ShareListener
{
    private Activity _activity;
    private View _rootView;
    private DocumentsControl _control;
    private LocalFilesManager _localManager;
    /**
     * Items hidden by the latest deleteDocument call and not yet sent to the server, keyed by
     * document id. Undo, the next delete or checkDocumentDelete empties it.
     */
    private SparseArray<DocumentItem> _deleted;
    /** The undo timer of the latest delete. */
    private Handler _deleteHandler;
    /**
     * Document list keyed by id; deleted items leave it at once and undo puts them back.
     */
    private SparseArray<DocumentItem> _documents;
    /**
     * One downloader per document id. startDownload starts nothing while an entry exists, and
     * onLoadComplete removes the entry.
     */
    private SparseArray<FileDownloader> _downloads;
    private DocsListAdapter.DocumentShareListener _shareListener;
    private ShareManager _shareManager;
    /**
     * Formats the item count in the delete message with the device locale, e.g. 1234 as 1,234 in
     * an English locale.
     */
    private NumberFormat _numberFormatter;
    /**
     * One listener shared by every FileDownloader this class creates.
     */
    private FileDownloader.LoadListener _loadListener;

    public DocumentManager(Activity activity, View rootView,
                           DocumentsControl control, LocalFilesManager localManager,
                           DocumentsStorage storage, DocsListAdapter.DocumentShareListener shareListener)
    {
        _activity = activity;
        _rootView = rootView;
        _control = control;
        _localManager = localManager;
        _shareListener = shareListener;

        _downloads = storage.getDownloads();
        _deleted = storage.getDeleted();
        _documents = storage.getDocuments();

        // ShareManager gets this object as its listener and the same storage.
        _shareManager = new ShareManager(_activity, _localManager, this, storage);

        _numberFormatter = NumberFormat.getNumberInstance(_activity.getResources().getConfiguration().locale);

        _loadListener = new FileDownloader.LoadListener()
        {
            @Override
            public void onNeedUpdateView(DocumentItem item)
            {
                _control.updateChilds(item);
            }

            @Override
            public void onLoadComplete(String _outFile, int docId)
            {
                // Dropping the entry lets a later startDownload for this document create a new
                // downloader.
                _downloads.remove(docId);
            }

            @Override
            public void onLoadError(String _outFile, int docId)
            {
            }

            @Override
            public void openFile(ArrayList<Integer> parents, DocumentItem item)
            {
                // openOutside is set and there is no view holder, so the downloaded file goes
                // straight to another app.
                openDocument(parents, item, true, null);
            }
        };
    }

    /**
     * Tries the internal viewer first unless foreseeOnly is set. Local items that no internal
     * viewer opened then open in another app. Remote items may download in the background and
     * then fall through to the external-app check.
     */
    public void clickDocument(final ArrayList<Integer> parents,
                              final DocumentItem docItem,
                              final WeakReference<DocsListAdapter.ItemViewHolder> weakHolder,
                              final boolean foreseeOnly)
    {
        if(docItem == null || docItem.getDoc() == null)
            return;

        _control.saveCurrentSearchInHistory(false);

        boolean downloadStarted = false;
        boolean openInApp = false;

        // Example: for a remote file that has an internal viewer that fails to open it, openInApp
        // is set. A download may start below, with no notification because internal open is
        // supported, and the method then returns without the external-app check.
        if(!foreseeOnly && OpenFileSupporter.getInstance(_activity).isSupportInternalOpen(docItem))
        {
            openInApp = true;

            if(openDocument(parents, docItem, false, weakHolder))
            {
                return;
            }
        }

        // A local document that no internal viewer opened is opened in another app at once, with
        // no external-app query.
        if(!docItem.isLocal())
        {
            if(OpenFileSupporter.getInstance(_activity).canDownloadOnOpen(docItem))
            {
                // The notification is shown only for types with no internal viewer.
                startDownload(parents, docItem, weakHolder, !OpenFileSupporter.getInstance(_activity).isSupportInternalOpen(docItem));

                downloadStarted = true;
            }
        }
        else
        {
            if(!openInApp)
                openDocument(parents, docItem, true, weakHolder);
            return;
        }

        if(openInApp)
            return;

        // An extension with no known MIME type falls back to the wildcard type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(docItem.getDoc().ext);
        if (mimeType == null)
            mimeType = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimeType);

        // Asks which installed activities handle ACTION_VIEW for this type, so the user is warned
        // before downloading a file that nothing can open.
        List<ResolveInfo> resInfoList = _activity.getPackageManager().queryIntentActivities(intent, 0);
        if(resInfoList.size() <= 0)
        {
            // The user can still force the download; startDownload ignores it if one for this id
            // is already tracked.
            Snackbar.make(_rootView, R.string.download_file_no_apps, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_anyway, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDownload(parents, docItem, weakHolder, true);
                        }
                    })
                    .show();
            return;
        }

        // A download already started above is not started twice.
        if(downloadStarted)
            return;

        startDownload(parents, docItem, weakHolder, true);
    }

    @SuppressLint("NewApi")
    public boolean openDocument(final ArrayList<Integer> parents, final DocumentItem docItem, boolean openOutside, WeakReference<DocsListAdapter.ItemViewHolder> weakHolder)
    {
        // The internal path returns whether a viewer took the item; the external path below
        // returns false even when an app starts.
        if(!openOutside)
            return OpenFileSupporter.getInstance(_activity).openInternal(_activity, parents, docItem, weakHolder);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(docItem.getDoc().ext);

        // Local files sit at getPath() relative to the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), docItem.getPath());
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        // mimeType can be null here, and then the intent carries only the file URI.
        intent.setDataAndType(Uri.fromFile(file), mimeType);

        try
        {
            _activity.startActivity(intent);
        }
        catch(Exception e)
        {
            // If no app takes the typed intent, the snackbar offers a retry as plain text; if that
            // also fails, a second snackbar reports it.
            intent.setType("text/plain");

            Snackbar.make(_rootView, _activity.getString(R.string.no_apps_to_open, docItem.getDoc().title), Snackbar.LENGTH_LONG)
                    .setAction(R.string.open_as_text, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                _activity.startActivity(intent);
                            }
                            catch (ActivityNotFoundException ex)
                            {
                                Snackbar.make(_rootView, _activity.getString(R.string.no_apps_to_open, docItem.getDoc().title), Snackbar.LENGTH_LONG)
                                        .show();
                            }
                        }
                    })
                    .show();
        }

        return false;
    }

    public void onDocumentContextMenu(final Fragment fragment, final DocumentItem docItem, final WeakReference<DocsListAdapter.ItemViewHolder> weakHolder)
    {
        if(docItem == null || docItem.getDoc() == null)
            return;

        // Without a signed-in user no sheet is shown.
        VKAccessToken token = VKAccessToken.currentToken();
        if(token == null)
            return;

        // Stays 0 when the token's user id isn't numeric, so isMine is then false for any owner id
        // other than 0.
        int myId = 0;

        try
        {
            myId = Integer.valueOf(token.userId);
        }
        catch(NumberFormatException ex)
        {
            ex.printStackTrace();
        }

        // The sheet is shown first and its menu is adjusted afterwards; invalidate below redraws
        // it with these changes.
        BottomSheet bsDialog = new BottomSheet.Builder(_activity, R.style.BottomSheet_StyleContextMenu).title(docItem.getDoc().title).sheet(R.menu.doc_item).listener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case R.id.menu_share:
                        _shareManager.shareDocument(docItem);
                        break;
                    case R.id.menu_multiselect:
                        _shareListener.toggleSelectDocument(docItem.getDoc().id, docItem);
                        break;
                    case R.id.menu_download_local:
                        // From the sheet, parents is null and no notification is shown.
                        startDownload(null, docItem, weakHolder, false);
                        break;
                    case R.id.menu_remove_local:
                        _localManager.removeLocalDocument(docItem);
                        _control.updateChilds(docItem);
                        break;
                    case R.id.menu_open_external:
                        // With foreseeOnly set, the internal viewer is skipped, so a local file
                        // opens in another app and a remote one takes the download and
                        // external-app path.
                        clickDocument(null, docItem, weakHolder, true);
                        break;
                    case R.id.menu_delete:
                        ArrayList<DocumentItem> items = new ArrayList<>(1);
                        items.add(docItem);

                        deleteDocument(items);
                        break;
                    case R.id.menu_rename:
                        ArrayList<DocumentItem> editedItems = new ArrayList<>(1);
                        editedItems.add(docItem);

                        editDocument(fragment, editedItems);
                        break;
                    case R.id.menu_ignore_local:
                        OpenFileSupporter.getInstance(_activity).toggleIgnoreFile(docItem, _activity);
                        break;
                    case R.id.menu_ignore_local_type:
                        OpenFileSupporter.getInstance(_activity).toggleIgnoreType(docItem, _activity);
                        break;
                    case R.id.menu_add:
                        addDocumentToMe(docItem);
                        break;
                }
            }
        }).show();

        Menu menu = bsDialog.getMenu();

        boolean isLocal = docItem.isLocal();
        // Ownership needs both the item's own flag and an owner id equal to the signed-in user's
        // id.
        boolean isMine = docItem.isMy() && docItem.getDoc().owner_id == myId;
        boolean isOnline = !_control.isOffline();

        // Delete and rename need ownership and a connection; adding is offered only for other
        // users' documents while online.
        menu.findItem(R.id.menu_delete).setVisible(isMine && isOnline);
        menu.findItem(R.id.menu_rename).setVisible(isMine && isOnline);
        menu.findItem(R.id.menu_add).setVisible(!isMine && isOnline);

        menu.findItem(R.id.menu_download_local).setVisible(!isLocal);
        menu.findItem(R.id.menu_remove_local).setVisible(isLocal);

        OpenFileSupporter openFileSupporter = OpenFileSupporter.getInstance(_activity);

        boolean isSupportInternalOpen  = openFileSupporter.isSupportInternalOpen(docItem);
        menu.findItem(R.id.menu_ignore_local).setVisible(isSupportInternalOpen);
        menu.findItem(R.id.menu_ignore_local_type).setVisible(isSupportInternalOpen);
        if(isSupportInternalOpen)
        {
            menu.findItem(R.id.menu_ignore_local).setIcon(openFileSupporter.isIgnoreFile(docItem) ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
            menu.findItem(R.id.menu_ignore_local_type).setIcon(openFileSupporter.isIgnoreType(docItem) ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);

            // The document type indexes the sub-tab title array, e.g. type 2 uses the third title;
            // a type past the end keeps the default title.
            int type = docItem.getDoc().type;
            String[] subTitles = _activity.getResources().getStringArray(R.array.subtab_titles);
            if(subTitles != null && type < subTitles.length)
                menu.findItem(R.id.menu_ignore_local_type).setTitle(_activity.getString(R.string.menu_ignore_local_extension, subTitles[type]));
        }

        // Multi-select is hidden while a selection is already active.
        menu.findItem(R.id.menu_multiselect).setVisible(!_shareListener.isSelection());

        bsDialog.invalidate();
        _control.saveCurrentSearchInHistory(false);
    }

    public void startDownload(ArrayList<Integer> parents, final DocumentItem item, final WeakReference<DocsListAdapter.ItemViewHolder> weakHolder, boolean showNotification)
    {
        // Example: a second tap on document 42 while its download is tracked finds the entry and
        // returns.
        FileDownloader downloader = _downloads.get(item.getDoc().id);

        if(downloader != null)
            return;

        downloader = new FileDownloader(_activity, _localManager, _loadListener, weakHolder, parents, item, showNotification);

        _control.saveCurrentSearchInHistory(false);

        // Without the storage permission only the request is made; the downloader is not tracked,
        // so a later attempt can start it.
        if(ContextCompat.checkSelfPermission(_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 101 identifies this permission request in the activity's
            // permission-result callback.
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
        else
        {
            // Tracked before execute, so a repeated call during the download finds the entry.
            _downloads.put(item.getDoc().id, downloader);
            downloader.execute();
        }
    }

    public void editDocument(Fragment fragment, ArrayList<DocumentItem> editableDocs)
    {
        FragmentManager fm = fragment.getFragmentManager();
        DialogFragmentEditDoc dialogFragment = DialogFragmentEditDoc.newInstance(editableDocs);

        // Request code 6 identifies this dialog's result for the target fragment.
        dialogFragment.setTargetFragment(fragment, 6);
        dialogFragment.show(fm, "dialog");
    }

    public void renameDocument(final DocumentItem item, final String title, final String description)
    {
        VKAccessToken token = VKAccessToken.currentToken();
        if(token == null)
            return;

        // On success only the local title changes; the description is sent but not stored on the
        // item, and an error leaves the item unchanged.
        VKApeDocs.getInstance().editParametrized(token.userId, item.getDoc().id, title, description).executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);

                item.getDoc().title = title;
                _control.updateChilds(item);
            }

            @Override
            public void onError(VKError error)
            {
                super.onError(error);
            }
        });
    }

    public void addDocumentToMe(final DocumentItem item)
    {
        VKApeDocs docsAPI = VKApeDocs.getInstance();

        // The access key is sent only when it has characters; a null or empty key uses the
        // two-argument request.
        VKRequest request = item.getDoc().access_key != null && item.getDoc().access_key.length() > 0
                ? docsAPI.addParametrized(item.getDoc().owner_id, item.getDoc().id, item.getDoc().access_key)
                : docsAPI.addParametrized(item.getDoc().owner_id, item.getDoc().id);

        request.executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error)
            {
                // Failure is shown to the user; success shows no message.
                Snackbar.make(_rootView, R.string.error_add_document, Snackbar.LENGTH_LONG).show();

                super.onError(error);
            }
        });
    }

    /**
     * Only a null docId does anything, and any other value returns at once. The deleteDocument
     * timer calls this with null.
     */
    public void checkDocumentDelete(Integer docId)
    {
        if(docId == null)
        {
            VKAccessToken token = VKAccessToken.currentToken();
            if(token == null)
                return;

            String id = token.userId;

            VKApeDocs docsAPI = VKApeDocs.getInstance();
            // Sends a delete for each pending item and drops it from the list, then empties the
            // pending set; request errors are not shown to the user.
            for(int i = 0; i < _deleted.size(); i++)
            {
                DocumentItem item = _deleted.get(_deleted.keyAt(i));

                docsAPI.deleteParametrized(id, item.getDoc().id).executeWithListener(new VKRequest.VKRequestListener()
                {
                    @Override
                    public void onError(VKError error)
                    {
                        super.onError(error);
                    }
                });

                _documents.delete(item.getDoc().id);
            }
            _deleted.clear();
        }
    }

    public void cancelDocument(int docId)
    {
        FileDownloader downloader = _downloads.get(docId);
        // Only a tracked downloader that reports it can be cancelled is stopped.
        if(downloader != null && downloader.canCancel())
        {
            downloader.cancel(false);
        }
    }

    @Override
    public void onExternalShareNoLocal(final ArrayList<DocumentItem> docs)
    {
        // Stays until dismissed; its action downloads each listed document without a notification
        // and refreshes that document's row at once.
        Snackbar.make(_rootView, R.string.message_share_not_local, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.menu_download_local, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for(DocumentItem item : docs)
                        {
                            startDownload(null, item, null, false);
                            _control.updateChilds(item);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onShareDestinationSelected(boolean isFriends)
    {

    }

    // Commits earlier pending deletions, then marks the given items as deleted until the undo delay runs out.
    public void deleteDocument(ArrayList<DocumentItem> items)
    {
        // This call commits the earlier items below at once, so their timer is cancelled.
        if(_deleteHandler != null)
            _deleteHandler.removeCallbacksAndMessages(null);
        // Kept in the field so the next call can cancel this timer.
        final Handler handler = _deleteHandler = new Handler();
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                checkDocumentDelete(null);
            }
        };

        // One item shows its title; more items show a pluralised count, e.g. 3 items give the
        // plural form with "3".
        String docName = items.size() == 1
                ? items.get(0).getDoc().title
                : _activity.getResources().getQuantityString(R.plurals.search_docs_count, items.size(), _numberFormatter.format(items.size()));

        Snackbar snackbar = Snackbar.make(_rootView, _activity.getString(R.string.message_file_deleted, docName), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only items still in _deleted, i.e. those from the latest call, are restored and
                // put back into _documents. Earlier ones were committed below.
                for(int i = _deleted.size() - 1; i >= 0; i--)
                {
                    DocumentItem item = _deleted.get(_deleted.keyAt(i));
                    item.setDeleted(false);
                    _documents.put(item.getDoc().id, item);
                }

                _control.updateChilds(null);
                _deleted.clear();
                handler.removeCallbacks(runnable);
            }
        });
        snackbar.show();

        // With no current token the method stops here, after the snackbar and before earlier items
        // are committed or the new ones are marked.
        VKAccessToken token = VKAccessToken.currentToken();
        if(token == null)
            return;

        String id = token.userId;

        VKApeDocs docsAPI = VKApeDocs.getInstance();
        // The same commit as checkDocumentDelete(null): one delete request per pending item, then
        // removal from the list.
        for(int i = 0; i < _deleted.size(); i++)
        {
            DocumentItem deletedItem = _deleted.get(_deleted.keyAt(i));

            docsAPI.deleteParametrized(id, deletedItem.getDoc().id).executeWithListener(new VKRequest.VKRequestListener()
            {
                @Override
                public void onError(VKError error)
                {
                    super.onError(error);
                }
            });

            _documents.delete(deletedItem.getDoc().id);
        }

        // Commits the items marked below after 3000 ms, unless undo or a later delete removes this
        // callback first.
        handler.postDelayed(runnable, 3000);
        // Emptied after the commit loop and before the new items go in, so the timer and undo see
        // only this call's items.
        _deleted.clear();

        for(DocumentItem item : items)
        {
            // Each item is flagged and its row refreshed before it moves from the list to the
            // pending set.
            item.setDeleted(true);
            _control.updateChilds(item);

            _deleted.put(item.getDoc().id, item);
            _documents.delete(item.getDoc().id);
        }
    }
}
