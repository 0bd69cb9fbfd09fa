/*
 * Collects the files another app shares as local paths. Single and multiple send intents are
 * handled, and content URIs are copied into the external cache. Paths that point into the app's
 * own data directory are dropped. Once read and write storage permission is held, it shows a
 * bottom sheet. Choosing add or share starts MainActivity with ACTION_ADD or ACTION_SHARE and the
 * paths in EXTRA_PATHS. Dismissing the sheet finishes this activity. If permission must be asked
 * first, the sheet appears from onRequestPermissionsResult, and a refusal finishes the activity.
 */
package com.lorledex.vkdrive.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.lorledex.vkdrive.R;
import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Receives files shared from other apps and offers, through a bottom sheet, to add them, or to
 * send them to friends, in MainActivity.
 */
public class ExternalShareActivity extends AppCompatActivity {

    /**
     * Key under which MainActivity receives the ArrayList<String> of collected paths.
     */
    public static final String EXTRA_PATHS = "extra_paths";

    /**
     * Action strings set on the intent to MainActivity to tell the two sheet choices apart.
     */
    public static final String ACTION_ADD = "action_add";
    public static final String ACTION_SHARE = "action_share";

    /**
     * Filled in onCreate and handed whole to MainActivity. It stays empty when the intent is
     * neither send action or every item was dropped; the sheet is still shown.
     */
    private ArrayList<String> _paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_share);

        Intent intent = getIntent();
        String action = intent.getAction();
        String dataType = intent.getType();
        Uri data;
        ArrayList<Uri> mData;

        // A null MIME type skips both branches, leaving the list empty.
        if (Intent.ACTION_SEND.equals(action) && dataType != null) {

            // A send intent with no EXTRA_STREAM has nothing to share, so the activity ends.
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (data == null) {
                finish();
                return;
            }
            addSharedPath(pathOf(data));

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && dataType != null) {

            // Each URI of the list goes through the same conversion and filter as a single one.
            mData = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (mData == null) {
                finish();
                return;
            }
            for (Uri uri : mData) {
                addSharedPath(pathOf(uri));
            }
        }

        // Permission is checked from API 16 on, and a request is made when either permission is
        // missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // The answer arrives in onRequestPermissionsResult under the request code 102.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);
            // Returning here keeps the sheet hidden until the user has answered.
            return;
        }

        showMenu();
    }

    /**
     * Paths inside the app's own data directory, and content that could not be read, are not
     * passed on.
     */
    private void addSharedPath(String path){
        if (path == null || isAppPrivatePath(path))
            return;
        // Duplicates are kept, so a file shared twice appears twice.
        _paths.add(path);
    }

    /**
     * A content URI names no file, so its content is copied into the app's external cache under
     * the name its provider gives, and that copy is passed on. Null if it cannot be read.
     */
    private String pathOf(Uri uri){
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return uri.getPath();
        InputStream in = null;
        OutputStream out = null;
        try {
            // Used as the file name when the provider returns no display name.
            String name = uri.getLastPathSegment();
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                // moveToFirst is false for an empty cursor, so the fallback name stays.
                if (cursor.moveToFirst() && cursor.getString(0) != null)
                    name = cursor.getString(0);
                cursor.close();
            }
            // Only the last part of the name is kept, so the copy stays inside the cache folder.
            File copy = new File(getExternalCacheDir(), new File(name).getName());
            in = getContentResolver().openInputStream(uri);
            // An earlier copy with the same name in the cache is overwritten.
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isAppPrivatePath(String path){
        try {
            // Canonical paths resolve ".." and links first. With a data directory of
            // /data/user/0/app, /data/user/0/app/files/a matches. /data/user/0/app2/a does not,
            // because the separator is required after the prefix.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as private and is dropped.
            return true;
        }
    }

    private void showMenu(){

        // A two-column grid built from the share_external menu.
        BottomSheet sheet = new BottomSheet.Builder(this, R.style.BottomSheet_StyleGrid_TwoColumn)
                .title(R.string.app_name)
                .grid()
                .sheet(R.menu.share_external)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Other item ids start nothing; the sheet still dismisses and the activity
                        // finishes.
                        if(which == R.id.menu_external_add || which == R.id.menu_external_share){
                            Intent intent = new Intent(ExternalShareActivity.this, MainActivity.class);
                            intent.setAction(which == R.id.menu_external_add ? ACTION_ADD : ACTION_SHARE);
                            intent.putStringArrayListExtra(EXTRA_PATHS, _paths);
                            startActivity(intent);
                        }
                    }
                })
                .build();

        // Dismissing the sheet ends this activity, including after an item has started
        // MainActivity.
        sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        sheet.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // 102 is the request code used in onCreate.
        if (requestCode == 102) {
            if (permissions.length > 0) {
                // grantResults follow the requested order, so index 0 is READ_EXTERNAL_STORAGE.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMenu();
                }else
                    finish();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
