/*
 * Uploads a local file as a new document through the VK SDK, reusing the parent task's progress
 * drawing and completion callbacks. The constructor builds a placeholder item with a negative
 * temporary id not already present in the shared documents array, and registers the item and this
 * task in the shared documents and downloads arrays. The background step may first copy the file
 * into the local directory under a sanitized name, then uploads synchronously. On success the
 * placeholder is rekeyed under the server id, recorded as a local file and given back its title
 * with an edit request. A placeholder whose id is still negative when the task ends is removed.
 */
package com.lorledex.vkdrive.logic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocs;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKDocsArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

public class FileUploader extends FileDownloader {

    /**
     * Shared with DocumentsStorage and keyed by document id; the constructor and the upload
     * callbacks add and remove entries here.
     */
    private SparseArray<FileDownloader> _downloads;
    private SparseArray<DocumentItem> _documents;
    private String _filename;
    private LocalFilesManager _localManager;

    public FileUploader(String path, Context context, LoadListener listener,
                        DocumentsStorage storage, LocalFilesManager localManager) {
        super(context, null, listener, null, null, null, false);
        _downloads = storage.getDownloads();
        _documents = storage.getDocuments();
        _localManager = localManager;
        VKApeDocument document = new VKApeDocument();
        // For /sdcard/x/report.pdf the title is report.pdf and the extension pdf; without a dot
        // the extension stays unset.
        document.title = path.substring(path.lastIndexOf('/') + 1);
        int extInd = path.lastIndexOf('.');
        if (extInd >= 0) document.ext = path.substring(extInd + 1);
        document.size = new File(path).length();
        Random rand = new Random();
        // Starting at -1, ids are redrawn until unused; -rand.nextInt(MAX_VALUE) - 1 lies in -1 to
        // -MAX_VALUE, so the temporary id is always negative, which onPostExecute tests.
        _itemId = -1;
        while (_documents.get(_itemId) != null) {
            _itemId = -rand.nextInt(Integer.MAX_VALUE) - 1;
        }
        document.id = _itemId;
        // Seconds, not milliseconds.
        document.date = System.currentTimeMillis() / 1000;
        _item = new DocumentItem(document);
        _item.setLocalPath(path);
        _item.setMy(true);
        _documents.put(_itemId, _item);
        _downloads.put(_itemId, this);
    }

    @Override
    protected void onPreExecute() {
        if (_listener != null) _listener.onNeedUpdateView(_item);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The first progress value is -1, before any bytes are sent.
        publishProgress(-1);
        File file = new File(_item.getPath());
        File dest;
        _filename = _item.getDoc().title;
        // 2 << 30 bytes is 2 GiB; files at least that large, and files already inside the local
        // directory, are uploaded in place without a copy.
        if (file.length() >= (2l << 30) ||
                _item.getPath().startsWith(Environment.getExternalStorageDirectory() + LocalFilesManager.LOCAL_DIRECTORY)) {
            dest = null;
        } else {
            // Upload a copy with a sanitized name from the vkDrive directory
            _filename = sanitizeFileName(Uri.encode(_item.getDoc().title));
            File dir = new File(Environment.getExternalStorageDirectory() + LocalFilesManager.LOCAL_DIRECTORY);
            dest = new File(dir, _filename);
            // A file of that name already in vkDrive is not the copy: the copy is named after the
            // temporary id beside it, so only the copy is overwritten and deleted below.
            if (dest.exists()) dest = new File(dir, _itemId + "_" + _filename);
            // If creating or copying throws, file still points at the original and the upload goes
            // ahead with it.
            try {
                if (!dir.exists()) dir.mkdirs();
                dest.createNewFile();
                copyFile(file, dest);
                file = dest;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cuts off the external storage root and the separator after it, so
        // /storage/emulated/0/Download/a.txt becomes Download/a.txt.
        _item.setLocalPath(_item.getPath().substring(
                        Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1)
        );
        // executeSyncWithListener blocks doInBackground until the request finishes, with up to 20
        // attempts.
        VKRequest request = VKApi.docs().uploadDocRequest(file);
        request.attempts = 20;
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                VKDocsArray docs = (VKDocsArray) response.parsedModel;
                if (docs.size() > 0) {
                    VKApiDocument document = docs.get(0);
                    // The entries are removed while the item still holds its temporary id, because
                    // both arrays are keyed by id.
                    _documents.remove(_item.getDoc().id);
                    _downloads.remove(_item.getDoc().id);

                    _item.getDoc().id = document.id;
                    _item.getDoc().photo_100 = document.photo_100;
                    _item.getDoc().owner_id = document.owner_id;
                    _item.setMy(true);
                    _item.setNew(true);
                    _documents.put(document.id, _item);
                    _localManager.addLocalFile(_item);

                    // The uploaded copy may carry an encoded, sanitized name, so the original
                    // title is set on the new document.
                    VKRequest request = VKApeDocs.getInstance().editParametrized(
                            String.valueOf(document.owner_id), document.id, _item.getDoc().title);
                    request.attempts = 10;
                    request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                        }
                    });
                    // The listener gets the server id here, while _itemId keeps the temporary one.
                    if (_listener != null)
                        _listener.onLoadComplete(_item.getPath(), document.id);
                }
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.e(getClass().getSimpleName(), error.errorMessage);
                if (_listener != null) _listener.onLoadError(_item.getPath(), _itemId);

            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
                // Bytes sent scaled to a percentage, for example 300 of 1200 bytes gives 25.
                publishProgress((int) (bytesLoaded * 100 / bytesTotal));
            }
        });
        // Only the copy made above is deleted; when the original was uploaded in place dest is
        // null.
        if (dest != null) dest.delete();
        // A null result sends the parent's onPostExecute down its null branch, so the listener
        // gets onLoadComplete with a null path and a view refresh.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A still-negative id means onComplete never rekeyed the item, so the placeholder entries
        // are dropped.
        if (_item.getDoc().id < 0) {
            _documents.remove(_item.getDoc().id);
            _downloads.remove(_item.getDoc().id);
        }
    }

    /**
     * Creates missing parent directories and the target file, then copies the whole source in one
     * transferFrom from offset 0; both channels are closed even when the copy throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel outChannel = null;
        FileChannel inChannel = null;
        if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();
        if (!dst.exists()) dst.createNewFile();
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());

        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Replaces every occurrence of each character code in the table with an underscore, one table
     * entry at a time.
     */
    public static String sanitizeFileName(String name) {
        final byte[] ILLEGAL_CHARACTERS = {
                34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};
        for (int i = 0; i < ILLEGAL_CHARACTERS.length; i++) {
            name = name.replace((char) ILLEGAL_CHARACTERS[i], '_');
        }
        return name;
    }

    @Override
    public boolean canCancel() {
        return false;
    }
}
