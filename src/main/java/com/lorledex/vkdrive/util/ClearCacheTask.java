package com.lorledex.vkdrive.util;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.lorledex.vkdrive.R;
import com.bumptech.glide.Glide;

/**
 * Clears Glide's caches: the disk cache in the background, the memory cache on the main thread
 * afterwards. execute(true) also tells the user on the given view when done.
 */
public class ClearCacheTask extends AsyncTask<Boolean, Void, Boolean> {
    private final Context _context;
    private final View _view;

    public ClearCacheTask(Context context, View view) {
        _context = context.getApplicationContext();
        _view = view;
    }

    @Override
    protected Boolean doInBackground(Boolean... notify) {
        Glide.get(_context).clearDiskCache();
        return notify[0];
    }

    @Override
    protected void onPostExecute(Boolean notify) {
        Glide.get(_context).clearMemory();
        if (notify) {
            Snackbar.make(_view, R.string.cache_cleared, Snackbar.LENGTH_SHORT).show();
        }
    }
}
