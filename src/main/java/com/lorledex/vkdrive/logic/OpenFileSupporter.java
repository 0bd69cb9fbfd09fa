/*
 * Decides whether a document opens in an in-app viewer and whether it may be downloaded for
 * offline use. A singleton maps file extensions to viewer activities, each flagged with whether
 * opening should be followed by a download. Two opt-out sets, of document ids and of document
 * types stored as strings, are read once from shared preferences in the constructor and written
 * back after each toggle. Only the context of the first getInstance call is used to load them.
 */
package com.lorledex.vkdrive.logic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter.ItemViewHolder;
import com.lorledex.vkdrive.viewer.TxtViewActivity;
import com.lorledex.vkdrive.viewer.image.PhotoViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class OpenFileSupporter {
    private static final String SUPPORTED_EXTENSIONS = "supported_extensions";
    private static final String SETTING_IGNORE_FILES = "ignore_files" ;
    private static final String SETTING_IGNORE_TYPES = "ignore_types";
    private static OpenFileSupporter _instance;
    private HashMap<String, DocViewer> _extensions = new HashMap<>();
    private HashSet<String> _ignoreOfflineFiles;
    private HashSet<String> _ignoreOfflineTypes;

    /**
     * canDownload is the value launchViewer returns, telling the caller whether to download the
     * file after opening it.
     */
    private class DocViewer {
        public Class clazz;
        public boolean canDownload;

        public DocViewer(Class clazz, boolean canDownload) {
            this.clazz = clazz;
            this.canDownload = canDownload;
        }
    }

    /**
     * Later calls ignore their context and return the instance built the first time.
     */
    public static OpenFileSupporter getInstance(Context context) {
        if (_instance == null) {
            _instance = new OpenFileSupporter(context);

        }
        return _instance;
    }

    private OpenFileSupporter(Context context) {
        _extensions.put("txt", new DocViewer(TxtViewActivity.class, false));
        _extensions.put("log", new DocViewer(TxtViewActivity.class, false));
        for (String ext : PhotoViewActivity.extensions) {
            _extensions.put(ext, new DocViewer(PhotoViewActivity.class, true));
        }
        // Put after the loop, so gif maps to a viewer without download even if
        // PhotoViewActivity.extensions lists it.
        _extensions.put("gif", new DocViewer(PhotoViewActivity.class, false));

        _ignoreOfflineFiles = new HashSet<>();
        _ignoreOfflineTypes = new HashSet<>();

        SharedPreferences data = context.getSharedPreferences(SUPPORTED_EXTENSIONS, Context.MODE_PRIVATE);
        // The sets from getStringSet are copied into fresh HashSets, because a set returned by
        // SharedPreferences must not be modified.
        Set<String> idList = data.getStringSet(SETTING_IGNORE_FILES, null);
        if (idList != null) {
            for (String id : idList) {
                _ignoreOfflineFiles.add(id);
            }
        }

        idList = data.getStringSet(SETTING_IGNORE_TYPES, null);
        if (idList != null) {
            for (String id : idList) {
                _ignoreOfflineTypes.add(id);
            }
        }
    }

    public boolean isSupportInternalOpen(DocumentItem doc) {
        // The match is exact and case-sensitive, so an extension of TXT does not find the txt
        // entry.
        if (_extensions.containsKey(doc.getDoc().ext)) {
            return true;
        }
        return false;
    }

    public boolean openInternal(Activity context,
                             ArrayList<Integer> docs,
                             DocumentItem doc, WeakReference<ItemViewHolder> weakReference) {
        if (_extensions.containsKey(doc.getDoc().ext)) {
           // Returns false both for unsupported extensions and for supported viewers that do not
           // ask for a download.
           return launchViewer(_extensions.get(doc.getDoc().ext), context, docs, doc, weakReference);
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean launchViewer(DocViewer viewer, Activity context, ArrayList<Integer> docs,
                                 DocumentItem doc, WeakReference<ItemViewHolder> weakReference) {
        Intent intent = new Intent(context, viewer.clazz);
        intent.putExtra("extra_doc", doc);
        intent.putIntegerArrayListExtra("extra_docs_list", docs);
        ItemViewHolder holder = null;
        // Shared-element transitions need API 21, and the row holder may already be collected;
        // either case starts the viewer without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && weakReference!=null)
                holder = weakReference.get();
        if (holder != null) {
            // The pair names must match the transition names the viewer gives its own views;
            // request code 4 identifies the result.
            context.startActivityForResult(intent, 4,
                    ActivityOptions.makeSceneTransitionAnimation(
                            context, new Pair<View, String>(holder.mImageView, "image"),
                            new Pair<View, String>(holder.mTextView, "title"),
                            new Pair<View, String>(holder.mTextSize, "size"),
                            new Pair<View, String>(holder.mTextDate, "date")
                    ).toBundle()
            );
        } else
            context.startActivityForResult(intent, 4);
        return viewer.canDownload;
    }

    public boolean canDownloadOnOpen(DocumentItem doc) {
        // An item opts in only when neither its type nor its id is ignored and an in-app viewer
        // supports its extension.
        if (_ignoreOfflineTypes.contains(String.valueOf(doc.getDoc().type))) {
            return false;
        }
        if (_ignoreOfflineFiles.contains(String.valueOf(doc.getDoc().id))) {
            return false;
        }
        return isSupportInternalOpen(doc);
    }

    /**
     * Unlike canDownloadOnOpen, this ignores whether the file can be opened inside the app.
     */
    public boolean canDownloadFile(DocumentItem doc) {
        // Either opt-out blocks the download.
        return !(isIgnoreFile(doc) || isIgnoreType(doc));
    }

    public boolean isIgnoreFile(DocumentItem doc){
        return  _ignoreOfflineFiles.contains(String.valueOf(doc.getDoc().id));
    }

    public boolean isIgnoreType(DocumentItem doc){
        return _ignoreOfflineTypes.contains(String.valueOf(doc.getDoc().type));
    }

    /**
     * Flips the id's membership, then stores the whole set; apply writes it asynchronously.
     */
    public void toggleIgnoreFile(DocumentItem doc, Context context) {
       if (isIgnoreFile(doc))
           _ignoreOfflineFiles.remove(String.valueOf(doc.getDoc().id));
       else _ignoreOfflineFiles.add(String.valueOf(doc.getDoc().id));

        SharedPreferences preferences = context.getSharedPreferences(SUPPORTED_EXTENSIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(SETTING_IGNORE_FILES, _ignoreOfflineFiles);
        editor.apply();
    }

    /**
     * Same as toggleIgnoreFile, for the set of document types.
     */
    public void toggleIgnoreType(DocumentItem doc, Context context) {
        if (isIgnoreType(doc))
            _ignoreOfflineTypes.remove(String.valueOf(doc.getDoc().type));
        else _ignoreOfflineTypes.add(String.valueOf(doc.getDoc().type));

        SharedPreferences preferences = context.getSharedPreferences(SUPPORTED_EXTENSIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(SETTING_IGNORE_TYPES, _ignoreOfflineTypes);
        editor.apply();
    }
}
