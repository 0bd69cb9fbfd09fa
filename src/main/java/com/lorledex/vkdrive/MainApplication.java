/*
 * Keeps the app's in-memory document collections for the whole process lifetime and hands them out
 * through the DocumentsStorage getters, so every screen that asks gets the same instances. Each
 * collection is created on first request and then reused, and logout empties four of them in place
 * rather than replacing them. On start-up it begins watching VK access-token changes and then
 * initializes the VK SDK.
 */
package com.lorledex.vkdrive;

import android.app.Application;
import android.util.SparseArray;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import java.util.HashSet;

public class MainApplication extends Application implements DocumentsStorage {

    /**
     * These backing fields stay null until their getter runs, so read them only through the
     * getters, which create them on demand.
     */
    SparseArray<DocumentItem> _documents;
    SparseArray<DocumentItem> _documentsGlobal;
    SparseArray<DocumentItem> _deleted;
    SparseArray<DocumentItem> _selected;
    SparseArray<FileDownloader> _downloads;
    HashSet<Integer> _errors;

    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(this);
    }

    /**
     * Drops the signed-in account's documents from the same instances that callers hold, so the
     * next sign-in loads fresh items.
     */
    public void logout() {
        // Downloads and errors are left as they are; only the four document maps are cleared.
        getDocuments().clear();
        getDocumentsGlobalSearch().clear();
        getDeleted().clear();
        getSelected().clear();
    }

    @Override
    public SparseArray<DocumentItem> getDocuments() {
        // The first call creates the map, and later calls return that same instance; the other
        // getters follow the same pattern.
        if (_documents == null)
            _documents = new SparseArray<>();
        return _documents;
    }

    @Override
    public SparseArray<DocumentItem> getDocumentsGlobalSearch() {
        if (_documentsGlobal == null)
            _documentsGlobal = new SparseArray<>();
        return _documentsGlobal;
    }

    @Override
    public SparseArray<FileDownloader> getDownloads() {
        if (_downloads == null)
            _downloads = new SparseArray<>();
        return _downloads;
    }

    @Override
    public SparseArray<DocumentItem> getDeleted() {
        if (_deleted == null)
            _deleted = new SparseArray<>();
        return _deleted;
    }

    @Override
    public SparseArray<DocumentItem> getSelected() {
        if (_selected == null)
            _selected = new SparseArray<>();
        return _selected;
    }

    @Override
    public HashSet<Integer> getErrors() {
        if (_errors == null)
            _errors = new HashSet<>();
        return _errors;
    }
}
