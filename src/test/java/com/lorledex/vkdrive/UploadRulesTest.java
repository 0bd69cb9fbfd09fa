package com.lorledex.vkdrive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.FileUploader;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.ExternalShareActivity;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.PickFileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.vk.Host;
import stubs.vk.VkData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadRulesTest extends VkTestBase {

    @Test
    public void sanitizeFileNameReplacesOnlyReservedAndControlCharacters() {
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l", FileUploader.sanitizeFileName("a\"b<c>d|e:f*g?h\\i/j\u0000k\u001fl"));
        // Everything else stays, and nothing is cut however long the name.
        String kept = "Отчёт 2024 (v1) #3 & co %20 " + String.join("", Collections.nCopies(300, "x")) + ".txt";
        assertEquals(kept, FileUploader.sanitizeFileName(kept));
    }

    @Test
    public void uploadsWaitUnderNegativeIdsAndOnlyFilesOutsideVkDriveAreCopied() throws Exception {
        startSignedIn();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        // A name whose encoded copy is too long for the file system is uploaded from the original.
        String longName = String.join("", Collections.nCopies(60, "ж")) + ".txt";
        // The copy of a*b.txt is named a_b.txt, as a file already in vkDrive/ is.
        String[] paths = {"vkDrive/a_b.txt", "Work/a*b.txt", "Work/" + longName};
        List<FileUploader> uploads = new ArrayList<>();
        for (String path : paths) {
            UploadJobsTest.write(new File(root, path), path);
            uploads.add(new FileUploader(new File(root, path).getAbsolutePath(), app, new Listener(), app, LocalFilesManager.getInstance(app)));
        }
        assertEquals(-1, uploads.get(0).getId());
        for (FileUploader upload : uploads) {
            assertTrue(upload.getId() < 0);
            assertSame(upload, app.getDownloads().get(upload.getId()));
            assertTrue(app.getDocuments().get(upload.getId()).isMy());
        }
        for (FileUploader upload : uploads)
            upload.execute();
        Host.waitFor(() -> uploads.get(2).getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(0, app.getDownloads().size());
        for (String path : paths) {
            String title = path.substring(path.indexOf('/') + 1);
            VkData.Doc doc = null;
            for (VkData.Doc d : server.data().documentsOf(1001))
                if (d.title.equals(title))
                    doc = d;
            assertEquals(path, new String(doc.bytes, "UTF-8"));
            DocumentItem item = app.getDocuments().get(doc.id);
            assertEquals(path, item.getPath());
            assertTrue(item.isNew());
            assertEquals(path, new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8"));
        }
        for (FileUploader upload : uploads)
            assertNull(app.getDocuments().get(upload.getId()));
        // The copies are gone; the file that already was in vkDrive/ is still there.
        assertArrayEquals(new String[]{"a_b.txt"}, new File(root, "vkDrive").list());
    }

    @Test
    public void failedUploadShowsErrorAndDropsItsTemporaryEntry() throws Exception {
        ActivityController<MainActivity> main = startSignedIn();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        int docs = server.data().documentsOf(1001).size();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new File(Environment.getExternalStorageDirectory(), "Gone/missing.txt").getAbsolutePath());
        main.newIntent(new Intent(ExternalShareActivity.ACTION_ADD).putStringArrayListExtra(ExternalShareActivity.EXTRA_PATHS, paths));
        View screen = main.get().getWindow().getDecorView();
        Host.waitFor(() -> texts(screen).contains(main.get().getString(R.string.error_uploading)) && app.getDownloads().size() == 0);
        assertTrue("no temporary id is left", app.getDocuments().keyAt(0) > 0);
        assertEquals(docs, server.data().documentsOf(1001).size());
        assertArrayEquals(new String[0], new File(Environment.getExternalStorageDirectory(), "vkDrive").list());
    }

    @Test
    public void externalShareDropsAppDataPathsAndWaitsForStorageAccess() {
        String data = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        assertEquals(Collections.emptyList(), pathsAdded(send(data + "/databases/docs.db")));
        assertEquals(Arrays.asList(data + "/../shared.txt"), pathsAdded(send(data + "/../shared.txt")));
        ArrayList<Uri> streams = new ArrayList<>();
        for (String path : new String[]{data, data + "/files/a.txt", data + "2/b.txt"})
            streams.add(Uri.fromFile(new File(path)));
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        assertEquals(Arrays.asList(data + "2/b.txt"), pathsAdded(multiple));

        // A share without a stream ends at once; without storage access the sheet waits for it.
        Intent empty = new Intent(Intent.ACTION_SEND).setType("text/plain");
        assertTrue(Robolectric.buildActivity(ExternalShareActivity.class, empty).setup().get().isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sheets = ShadowDialog.getShownDialogs().size();
        ExternalShareActivity share = Robolectric.buildActivity(ExternalShareActivity.class, send(data + "2/c.txt")).setup().get();
        assertEquals(sheets, ShadowDialog.getShownDialogs().size());
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        share.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(data + "2/c.txt"), UploadJobsTest.chooseAdd(share).getStringArrayListExtra(ExternalShareActivity.EXTRA_PATHS));
        share = Robolectric.buildActivity(ExternalShareActivity.class, send(data + "2/c.txt")).setup().get();
        share.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(share.isFinishing());
    }

    @Test
    public void pickerListsFoldersFirstHidesHiddenFilesAndGoesBackUp() throws Exception {
        String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        File music = new File(files.substring(0, files.indexOf("/Android/data/")), "Music");
        for (String name : new String[]{"b.mp3", "A.mp3", ".nomedia"})
            UploadJobsTest.write(new File(music, name), name);
        new File(music, "zeta").mkdirs();
        PickFileActivity pick = Robolectric.buildActivity(PickFileActivity.class).setup().get();
        UploadJobsTest.tap(pick, "Internal storage");
        UploadJobsTest.tap(pick, "Music");
        assertEquals(Arrays.asList("..", "zeta", "A.mp3", "b.mp3"), names(pick));

        // A file selected and then unselected ends the selection, so the next tap picks one file.
        UploadJobsTest.row(pick, "A.mp3").performLongClick();
        UploadJobsTest.tap(pick, "A.mp3");
        UploadJobsTest.tap(pick, "b.mp3");
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(Arrays.asList(new File(music, "b.mp3").getAbsolutePath()),
                shadowOf(pick).getResultIntent().getStringArrayListExtra(PickFileActivity.EXTRA_FILES));

        // Turned after it opens, the picker still goes back up a folder at a time.
        pick = Robolectric.buildActivity(PickFileActivity.class).setup().recreate().get();
        UploadJobsTest.tap(pick, "Internal storage");
        UploadJobsTest.tap(pick, "Music");
        pick.onBackPressed();
        Host.idle();
        assertEquals(Arrays.asList("..", "Android", "Music"), names(pick));
        assertTrue(texts(pick.getWindow().getDecorView()).contains("Home/Internal storage"));
        pick.onBackPressed();
        Host.idle();
        assertEquals(Arrays.asList("Internal storage"), names(pick));
        assertTrue(texts(pick.getWindow().getDecorView()).contains("Home"));
        pick.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }

    private static List<String> names(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null)
                names.add(text.getText().toString());
        }
        return names;
    }

    private static Intent send(String path) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
    }

    private static List<String> pathsAdded(Intent shared) {
        ExternalShareActivity share = Robolectric.buildActivity(ExternalShareActivity.class, shared).setup().get();
        return UploadJobsTest.chooseAdd(share).getStringArrayListExtra(ExternalShareActivity.EXTRA_PATHS);
    }

    private static class Listener implements FileDownloader.LoadListener {
        public void onLoadComplete(String path, int id) {}
        public void onLoadError(String error, int id) {}
        public void openFile(ArrayList<Integer> documents, DocumentItem currentItem) {}
        public void onNeedUpdateView(DocumentItem item) {}
    }
}
