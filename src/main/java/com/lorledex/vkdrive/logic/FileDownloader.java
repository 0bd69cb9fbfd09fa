/*
 * Downloads one document from its URL into the app's local directory on external storage, or hands
 * back the path straight away when the item is already local. The background loop streams up to 1
 * KB at a time into the file and publishes percentage progress. The UI-thread callback draws that
 * progress on every list row holder still bound to the same document id, and drops holders that
 * were collected or rebound. On success a downloaded item gets its local path, is registered with
 * the local files manager, its rows animate to the local state and the listener may open it. A
 * null result, from failure or cancellation, asks the listener to refresh the view instead.
 */
package com.lorledex.vkdrive.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter.ItemViewHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * The String result is the path written into outFilename by getFilePath for remote items, the
 * item's own path for local ones, or null on failure or cancellation; progress values are
 * percentages.
 */
public class FileDownloader extends AsyncTask<Void, Integer, String> {

    /**
     * Serializable, so a listener can travel inside a Bundle or Intent; in this class its methods
     * are called from the UI-thread callbacks.
     */
    public interface LoadListener extends Serializable {
        public abstract void onLoadComplete(String path, int id);

        public abstract void onLoadError(String path, int id);

        public abstract void openFile(ArrayList<Integer> documents, DocumentItem currentItem);

        public abstract void onNeedUpdateView(DocumentItem item);
    }

    private static final int MIN_NOTIFICATION_UPDATE_TIME = 5000; //5 sec
    protected static final int ID = 1;
    private Context _context;
    protected LoadListener _listener;

    protected DocumentItem _item;
    private LocalFilesManager _localManager;
    protected int _itemId;
    private int _progress;
    private String _fileName;
    /**
     * Handed unchanged to LoadListener.openFile together with the item.
     */
    private final ArrayList<Integer> _list;
    /**
     * Row holders showing this document; the constructor may add a null reference, which both
     * loops skip.
     */
    private ArrayList<WeakReference<ItemViewHolder>> _weakItems =
            new ArrayList<WeakReference<ItemViewHolder>>();
    private long _previousUpdateTime;
    /**
     * When false, a finished download is only recorded and not opened.
     */
    private boolean _open = true;

    /**
     * The item and holder may be null, as the subclass passes them; _itemId then stays 0 until the
     * subclass assigns it.
     */
    public FileDownloader(Context context, LocalFilesManager localManager, LoadListener listener,
                          WeakReference<ItemViewHolder> holder, ArrayList<Integer> list,
                          DocumentItem item, boolean open) {
        _context = context;
        _localManager = localManager;
        _listener = listener;
        _weakItems.add(holder);
        _item = item;
        if (_item != null)
            _itemId = item.getDoc().id;
        _open = open;
        _list = list;
    }

    /**
     * Only a holder that is still alive and bound to this task's document id is tracked, so a
     * recycled row bound to another item never shows this progress.
     */
    public void addWeakItem(WeakReference<ItemViewHolder> holder) {
        ItemViewHolder item = holder.get();
        if (item != null && item.id == _itemId) {
            _weakItems.add(holder);
        }
    }

    public int getProgress() {
        return _progress;
    }

    @Override
    protected void onPreExecute() {
        // Local items skip the refresh because doInBackground returns their path without
        // downloading.
        if (!_item.isLocal() && _listener != null)
            _listener.onNeedUpdateView(_item);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (_item.isLocal()) {
            return _item.getPath();
        }
        boolean success = true;
        // Publishing 0 before connecting makes onProgressUpdate reveal the darkened overlay on the
        // rows at once.
        publishProgress(0);
        String _urlString = _item.getDoc().url;
        File newFile = null;
        FileOutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        try {
            URL url = new URL(_urlString);
            /** Creating the local file for the document */
            StringBuilder outFilename = new StringBuilder();
            // The target file is created before the connection opens, so every failure after this
            // point must delete it.
            newFile = getFilePath(_item, outFilename);
            /** Opening a connection to given url */
            URLConnection connection = url.openConnection();

            /** Define InputStreams to read from the URLConnection. */
            outputStream = new FileOutputStream(newFile);
            inputStream = new BufferedInputStream(connection.getInputStream());

            // This is -1 when the server sends no length, which makes the progress formula below
            // yield 0.
            int fileSize = connection.getContentLength();
            int downloadedSize = 0;
            _previousUpdateTime = System.currentTimeMillis();
            byte[] buffer = new byte[1024];
            int bufferLength;

            /** Now, we do the loop that reads the bytes
             from the input stream and writes
             to the output stream too.  */
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                // Widened to long so downloadedSize * 100 cannot overflow int; for example 3,000
                // of 12,000 bytes gives 25. Without a known length it stays 0.
                int progress = fileSize > 0 ? (int) (downloadedSize * 100L / fileSize) : 0;
                long currentTime = System.currentTimeMillis();
                // A publish happens on every chunk whose percentage is a multiple of 20, or once 5
                // seconds have passed; with an unknown length progress stays 0, so every chunk is
                // published.
                if ((progress % 20 == 0 ||
                        currentTime > _previousUpdateTime + MIN_NOTIFICATION_UPDATE_TIME)) {
                    /** Update the progress bar */
                    _previousUpdateTime = currentTime;

                    publishProgress(progress);
                }
                // Cancellation is checked only between chunks, after the current chunk is written;
                // a cancelled download deletes its part, returns null and skips the media scan.
                if (isCancelled()) {
                    success = false;
                    break;
                }
            }
            /** Closing the file buffers */
            outputStream.close();
            inputStream.close();
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            if (success == false) {
                newFile.delete();
                return null;
            }
            // getFilePath either returns a file or throws, so on this path the scan request is
            // always sent.
            if (newFile != null) {
                Intent intent =
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                intent.setData(Uri.fromFile(newFile));
                _context.sendBroadcast(intent);
            }
            // This is the directory-relative name, such as LOCAL_DIRECTORY followed by
            // report_42.pdf, not the absolute path.
            return outFilename.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failure may leave the streams open.
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any failure ends here as null, with the part written deleted, which onPostExecute
        // handles the same way as a cancellation.
        if (newFile != null) newFile.delete();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... value) {
        /** Update the progress bar */
        _progress = value[0];
        // Walking backwards lets remove(index) drop an entry without skipping the one after it.
        for (int index = _weakItems.size() - 1; index >= 0; index--) {
            WeakReference<ItemViewHolder> w = _weakItems.get(index);
            if (w != null) {
                ItemViewHolder holder = w.get();
                if (holder != null && holder.id == _itemId) {
                    // onPostExecute shrinks the overlay to scale 0, so a new run resets its scale
                    // and progress before drawing.
                    if (holder.mPreviewDarken.getVisibility() != View.VISIBLE) {
                        holder.mProgress.setProgress(0);
                        holder.mPreviewDarken.setVisibility(View.VISIBLE);
                        holder.mPreviewDarken.setScaleX(1);
                        holder.mPreviewDarken.setScaleY(1);
                    }
                    holder.mProgress.setProgressAnimate(_progress);
                } else _weakItems.remove(index);
            }
        }
        super.onProgressUpdate(value);
    }


    @Override
    protected void onPostExecute(String path) {
        // Called for every result, including null, so the listener always learns that this task
        // ended.
        _listener.onLoadComplete(path, _itemId);
        if (path != null) {
            if (!_item.isLocal()) {
                // The stored path is the relative one returned by doInBackground.
                _item.setLocalPath(path);
                _localManager.addLocalFile(_item);
                for (int index = _weakItems.size() - 1; index >= 0; index--) {
                    WeakReference<ItemViewHolder> w = _weakItems.get(index);
                    if (w != null) {
                        ItemViewHolder holder = w.get();
                        if (holder != null && holder.id == _itemId) {
                            holder.mImageLocal.setVisibility(View.VISIBLE);
                            holder.mImageLocal.setScaleX(0);
                            holder.mImageLocal.setScaleY(0);
                            holder.mImageLocal.animate().scaleX(1).scaleY(1).start();
                            holder.mPreviewDarken.animate().scaleX(0).scaleY(0).start();
                        } else _weakItems.remove(index);
                    }
                }
            }
            // Runs for local items as well, which reach here with their existing path.
            if (_open) _listener.openFile(_list, _item);
        } else {
            // A cancelled or failed download lets the listener redraw the row without the progress
            // overlay.
            _listener.onNeedUpdateView(_item);
        }
        super.onPostExecute(path);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        onPostExecute(null);
    }

    public int getId() {
        return _itemId;
    }

    /**
     * The name is title_id.ext after slashes are replaced, for example title a/b, id 42 and ext
     * pdf give a_b_42.pdf; outFileName receives LOCAL_DIRECTORY plus that name.
     */
    public static File getFilePath(DocumentItem item,
                                   StringBuilder outFileName) throws IOException {
        String dirPath = Environment.getExternalStorageDirectory() + LocalFilesManager.LOCAL_DIRECTORY;
        File mediaStorageDir = new File(dirPath);
        /** Create the download directory if needed */
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        String fileName = fileNamePart(item.getDoc().title);
        String ext = fileNamePart(item.getDoc().ext);
        StringBuilder fileNameBuilder = new StringBuilder(fileName)
                .append('_')
                .append(item.getDoc().id)
                .append('.')
                .append(ext);
        File file = new File(mediaStorageDir, fileNameBuilder.toString());
        try {
            // createNewFile returns false without throwing when the file exists, so an earlier
            // copy is reused and then overwritten by the download.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        // The fallback name drops the title; if creating this file throws too, the IOException
        // reaches the caller.
        if (file == null) {
            fileNameBuilder.setLength(0);
            fileNameBuilder.append(item.getDoc().id)
                    .append('.')
                    .append(ext);
            file = new File(mediaStorageDir, fileNameBuilder.toString());
            file.createNewFile();
        }

        outFileName.append(LocalFilesManager.LOCAL_DIRECTORY + fileNameBuilder.toString());
        return file;

    }

    /**
     * Separators are replaced so that a title cannot name a subdirectory of the download
     * directory.
     */
    private static String fileNamePart(String part) {
        if (part == null) return null;
        return part.replace('/', '_').replace('\\', '_');
    }

    /**
     * Downloads report that they may be cancelled; FileUploader overrides this.
     */
    public boolean canCancel() {
        return true;
    }
}
