/*
 * Builds a share bottom sheet for one or several documents and acts on the entry the user taps.
 * shareDocument and shareDocuments first reset the shared state and show the sheet from the
 * share_base menu. When every chosen document is local, they also build a send intent with
 * FileProvider content URIs and add one menu entry per app that can take it, recording each app in
 * _sharePackages in the same order as its menu id. onClick, the sheet's listener, reads that
 * state: the internal entry opens PickFriendActivity with the document ids, the external entry
 * hands non-local documents to the ShareListener, and an app entry fires the prepared intent at
 * that app and writes share history. A share method must run before its sheet is clicked, and each
 * new call replaces the state the previous sheet relied on.
 */
package com.lorledex.vkdrive.logic;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.data.ShareItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.PickFriendActivity;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareManager implements DialogInterface.OnClickListener{
    private final Activity _activity;
    private LocalFilesManager _localManager;
    private ShareListener _listener;
    /**
     * Built by a share method only when every chosen document is local; the app entries in onClick
     * fire this same object, so it belongs to the most recent sheet.
     */
    private Intent sendIntent;

    /**
     * Apps offered in the sheet, in menu order: the entry with id R.id.menu_share_internal + 1 + n
     * maps to index n.
     */
    private ArrayList<ResolveInfo> _sharePackages;
    private ArrayList<DocumentItem> _docsNotLocal;

    /**
     * Document ids of the current selection; sent to PickFriendActivity, and looked up again in
     * storage when an app is chosen.
     */
    private ArrayList<Integer> _docs;
    private PackageManager _packageManager;
    /**
     * Assigned only by shareDocument; shareDocuments keeps its sheet in a local variable instead.
     */
    private BottomSheet sheet;
    private final DocumentsStorage _storage;

    public ShareManager(Activity activity, LocalFilesManager localManager, ShareListener listener, DocumentsStorage storage) {
        this._activity = activity;
        this._sharePackages = new ArrayList<>();
        this._localManager = localManager;
        this._docs=new ArrayList<>();
        this._docsNotLocal=new ArrayList<>();
        this._listener=listener;
        this._packageManager=_activity.getPackageManager();
        this._storage = storage;
    }

    /**
     * Shows the share sheet for several documents. Apps are listed only when none of the documents
     * is non-local; otherwise the external entry is made visible next to the base menu.
     */
    public void shareDocuments(ArrayList<DocumentItem> items) {
        //показать диалог с информацией
        _sharePackages.clear();
        // State left by an earlier sheet is cleared so that ids and app indices start from zero
        // for this one.
        _docs.clear();
        _docsNotLocal.clear();

        BottomSheet sheet = new BottomSheet.Builder(_activity, R.style.BottomSheet_StyleGrid).grid().title(R.string.menu_share).sheet(R.menu.share_base).listener(this).show();

        Menu menu=sheet.getMenu();

        String bestMimeType = null;

        ArrayList<Uri> uriDocs=new ArrayList<>();

        for (DocumentItem item : items) {
            _docs.add(item.getDoc().id);

            if((bestMimeType==null || !bestMimeType.equals("*/*"))){
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getDoc().ext);
                // A file of unknown type can only be sent as any type.
                if (mimeType == null) mimeType = "*/*";

                if(bestMimeType == null){
                    bestMimeType = mimeType;
                } else {
                    //если есть разные типы файлов - будет "*/*"
                    if (mimeType == null || !mimeType.equals(bestMimeType)){
                        bestMimeType = "*/*";
                    }
                }
            }

            if(item.isLocal()){
                // Local documents are addressed by a path relative to external storage and wrapped
                // as content URIs through the FileProvider authority, so receiving apps get a
                // readable stream rather than a raw file path.
                File file = new File(Environment.getExternalStorageDirectory(), item.getPath());
                Uri uriDocFileProvider = FileProvider.getUriForFile(_activity, GenericFileProvider.AUTHORITY, file);
                uriDocs.add(uriDocFileProvider);
            } else {
                _docsNotLocal.add(item);
            }
        }

        // One non-local document is enough to drop the app list; the external entry passes such
        // documents to the listener instead.
        if(_docsNotLocal.size()>0){

            menu.findItem(R.id.menu_share_external).setVisible(true);
        } else {

            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriDocs);
            sendIntent.setType(bestMimeType);
            // FLAG_ACTIVITY_NEW_DOCUMENT replaced FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET in API 21,
            // so each branch uses the name for its platform level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }

            List<ResolveInfo> resInfo=_activity.getPackageManager().queryIntentActivities(sendIntent, 0);

            // App entries take ids just past the internal entry, so onClick can turn a tapped id
            // back into a _sharePackages index.
            int i=R.id.menu_share_internal + 1;
            // With no receiving app, the external entry is left as the fallback.
            if(resInfo.size()<=0){
                menu.findItem(R.id.menu_share_external).setVisible(true);
            }

            if (resInfo.size() > 0) {
                menu.findItem(R.id.menu_share_external).setVisible(false);
                for (ResolveInfo resolveInfo : resInfo) {
                    // Group 1 with order 1 adds the app entries to the base menu; the label and
                    // icon come from the resolved activity.
                    menu.add(1, i, 1, resolveInfo.loadLabel(_packageManager).toString());
                    menu.getItem(menu.size() - 1).setIcon(resolveInfo.loadIcon(_packageManager));
                    _sharePackages.add(resolveInfo);
                    i++;
                }
            }

        }



        // Redraws the sheet so that visibility changes and added entries appear after it was
        // shown.
        sheet.invalidate();
    }

    public void shareDocument(DocumentItem document) {
        //показать диалог с информацией
        _sharePackages.clear();
        _docs.clear();
        _docsNotLocal.clear();

        _docs.add(document.getDoc().id);


        // Looked up before the branch but used only when the document is local.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(document.getDoc().ext);


        sheet = new BottomSheet.Builder(_activity, R.style.BottomSheet_StyleGrid).grid().title(R.string.menu_share).sheet(R.menu.share_base).listener(this).show();

        Menu menu=sheet.getMenu();

        if(document.isLocal()) {

            if (mimeType == null) {
                mimeType = "*/*";
            }
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            File file = new File(Environment.getExternalStorageDirectory(), document.getPath());
            Uri uriDocFileProvider = FileProvider.getUriForFile(_activity, GenericFileProvider.AUTHORITY, file);

            sendIntent.putExtra(Intent.EXTRA_STREAM, uriDocFileProvider);
            sendIntent.setType(mimeType);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }

            //recreating menu
            List<ResolveInfo> resInfo = _activity.getPackageManager().queryIntentActivities(sendIntent, 0);

            int i = R.id.menu_share_internal + 1;
            if (resInfo.size() <= 0) {
                menu.findItem(R.id.menu_share_external).setVisible(true);
            }

            if (resInfo.size() > 0) {
                menu.findItem(R.id.menu_share_external).setVisible(false);

                for (ResolveInfo resolveInfo : resInfo) {
                    menu.add(1, i, 1, resolveInfo.loadLabel(_packageManager).toString());
                    menu.getItem(menu.size() - 1).setIcon(resolveInfo.loadIcon(_packageManager));
                    _sharePackages.add(resolveInfo);
                    i++;
                }
            }

        } else {
            _docsNotLocal.add(document);

            menu.findItem(R.id.menu_share_external).setVisible(true);
        }



        sheet.invalidate();
    }

    /**
     * Opens PickFriendActivity with paths of files still being uploaded instead of document ids.
     * On API 21+ it animates from the focused view as shared element "image", or starts plainly
     * when nothing has focus.
     */
    public void shareUploadingDocumentsFriends(ArrayList<String> files) {
        Intent intentShareFriend=new Intent(_activity, PickFriendActivity.class);
        intentShareFriend.putStringArrayListExtra(PickFriendActivity.EXTRA_UPLOADS_PATHS,files);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = _activity.getCurrentFocus();
            if (view !=null) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(_activity, view, "image");
                _activity.startActivity(intentShareFriend, options.toBundle());
            } else {
                _activity.startActivity(intentShareFriend);
            }
        } else {
            _activity.startActivity(intentShareFriend);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        _listener.onShareDestinationSelected(which == R.id.menu_share_internal);
        switch (which){
            case R.id.menu_share_internal:
                Intent intentShareFriend=new Intent(_activity, PickFriendActivity.class);
                intentShareFriend.putIntegerArrayListExtra(PickFriendActivity.EXTRA_DOCS,_docs);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View view = _activity.getCurrentFocus();
                    if (view !=null) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(_activity, view, "image");
                        _activity.startActivity(intentShareFriend, options.toBundle());
                    } else {
                        _activity.startActivity(intentShareFriend);
                    }
                } else {
                    _activity.startActivity(intentShareFriend);
                }
                break;
            case R.id.menu_share_external:
                _listener.onExternalShareNoLocal(_docsNotLocal);
                break;
            default:
                // Maps the id back to an app: for example, id R.id.menu_share_internal + 3 gives
                // index 2, the third app added.
                int i= which - R.id.menu_share_internal - 1;

                // Ids past the app list start nothing.
                if(i<_sharePackages.size()) {
                    ResolveInfo resolveInfo = _sharePackages.get(i);

                    ArrayList<VKApeDocument> docsVK = new ArrayList<>(_docs.size());

                    // Each id is looked up in the storage's documents first, then in global search
                    // results; ids found in neither are left out of the history.
                    for (Integer i_docId : _docs) {
                        DocumentItem it = _storage.getDocuments().get(i_docId);
                        if(it == null) it =_storage.getDocumentsGlobalSearch().get(i_docId);

                        if(it != null && it.getDoc()!=null) {
                            docsVK.add(it.getDoc());
                        }
                    }


                    // Change the package and activity to the one from ResolveInfo then start the activity.
                    sendIntent.setComponent( new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name) );

                    // grant read access to the receiving app
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Fires the intent built by the last share method call, so its URIs are that
                    // sheet's documents; history is recorded right after the start, under the
                    // app's package name and label.
                    _activity.startActivityForResult(sendIntent, 7);

                    //запись в историю отправки
                    _localManager.addShareHistory(ShareItem.TYPE_EXTERNAL,resolveInfo.activityInfo.packageName,resolveInfo.loadLabel(_packageManager).toString(),docsVK, Helper.getNowDateUnix());

                }
                break;
        }
    }

    /**
     * Callbacks to the screen that owns the sheet: onShareDestinationSelected fires on every tap,
     * and onExternalShareNoLocal receives the non-local documents when the external entry is
     * picked.
     */
    public interface ShareListener {
        void onShareDestinationSelected(boolean isFriends);
        void onExternalShareNoLocal(ArrayList<DocumentItem> documents);
    }
}
