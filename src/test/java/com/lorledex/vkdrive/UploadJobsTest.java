/*
 * Covers the two ways files get uploaded: through the in-app PickFileActivity, whose result is
 * delivered back to MainActivity, and through ExternalShareActivity's "Add to my documents", which
 * restarts MainActivity with ExternalShareActivity.ACTION_ADD. Each test writes real files under
 * external storage and waits until their titles are both among owner 1001's documents at the
 * server and on the screen. oneVolume() runs before each test so the picker's root and Environment
 * agree.
 */
package com.lorledex.vkdrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorledex.vkdrive.ui.ExternalShareActivity;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.PickFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.vk.Host;
import stubs.vk.VkData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadJobsTest extends VkTestBase {

    @Before
    public void oneVolume() {
        // On a device the picker's storage root (cut from the app's external files dir) is the
        // external storage directory; Robolectric keeps the two apart.
        String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        // Keeps the path up to "/Android/data/": a files dir of /storage/Android/data/app/files
        // makes /storage the storage directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(files.substring(0, files.indexOf("/Android/data/"))));
    }

    @Test
    public void pickedFilesAreUploaded() throws Exception {
        // Each file's content is its own name, written under Reports.
        for (String name : new String[]{"plan.txt", "a.txt", "b.txt"})
            write(new File(Environment.getExternalStorageDirectory(), "Reports/" + name), name);
        MainActivity main = startSignedIn().get();

        PickFileActivity pick = openPicker(main);
        // A single tap on one file picks it; the result is then handed to MainActivity for the
        // request saved in started.
        tap(pick, "plan.txt");
        Host.deliverResult(pick, main, started);
        waitForUploads(main, "plan.txt");

        pick = openPicker(main);
        // A long press starts multi-selection, the tap adds b.txt, and pick_confirm returns both.
        row(pick, "a.txt").performLongClick();
        tap(pick, "b.txt");
        pick.findViewById(R.id.pick_confirm).performClick();
        Host.deliverResult(pick, main, started);
        // plan.txt is still expected, so the earlier upload must not be lost.
        waitForUploads(main, "plan.txt", "a.txt", "b.txt");
    }

    @Test
    public void filesSharedFromAnotherAppAreAdded() throws Exception {
        File one = new File(Environment.getExternalStorageDirectory(), "DCIM/one.txt");
        File two = new File(Environment.getExternalStorageDirectory(), "DCIM/two.txt");
        write(one, "one");
        write(two, "two");
        startSignedIn();
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(one));
        streams.add(Uri.fromFile(two));
        // Most apps share a content URI, which names no file.
        Uri three = Uri.parse("content://org.example.files/shared/three.txt");
        // Registering the stream lets the content resolver open the content Uri, the only way the
        // app can read three.txt.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(three, new ByteArrayInputStream("three".getBytes("UTF-8")));
        streams.add(three);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        ExternalShareActivity share = Robolectric.buildActivity(ExternalShareActivity.class, send).setup().get();

        Intent add = chooseAdd(share);
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(ExternalShareActivity.ACTION_ADD, add.getAction());
        // MainActivity is built straight from the ACTION_ADD intent, as a fresh launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, add).setup().get();
        waitForUploads(main, "one.txt", "two.txt", "three.txt");
    }

    /** Taps "Add to my documents" in the share sheet; returns the intent it starts. */
    static Intent chooseAdd(ExternalShareActivity share) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = Host.find(sheet.getWindow().getDecorView(), GridView.class);
        // Position 0 of the sheet's grid is the entry tapped here.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Host.idle();
        // The share activity finishes once it has handed the files on.
        assertTrue(share.isFinishing());
        return shadowOf(share).getNextStartedActivity();
    }

    /**
     * Set by openPicker and read by Host.deliverResult, so each picker's result goes to the
     * request that opened it.
     */
    private ShadowActivity.IntentForResult started;

    /** Taps the floating button and walks the picker into Reports on the internal storage. */
    private PickFileActivity openPicker(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        // The floating button starts the picker for a result; that request is kept and its intent
        // builds the picker.
        started = shadowOf(main).getNextStartedActivityForResult();
        PickFileActivity pick = Robolectric.buildActivity(PickFileActivity.class, started.intent).setup().get();
        tap(pick, "Internal storage");
        tap(pick, "Reports");
        // The breadcrumb text shows that the picker ended up in Reports.
        assertTrue(texts(pick.getWindow().getDecorView()).contains("Home/Internal storage/Reports"));
        return pick;
    }

    private void waitForUploads(MainActivity main, final String... names) throws Exception {
        final View screen = main.getWindow().getDecorView();
        // Each name must be at the server under owner 1001 and also shown on the main screen, not
        // just one of the two.
        Host.waitFor(() -> {
            List<String> titles = new ArrayList<>();
            for (VkData.Doc d : server.data().documentsOf(1001))
                titles.add(d.title);
            for (String name : names)
                if (!titles.contains(name) || !texts(screen).contains(name))
                    return false;
            return true;
        });
    }

    static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only rows laid out on screen are searched, and each row's name is its R.id.text view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    static void tap(Activity activity, String name) {
        row(activity, name).performClick();
        // Idles so the picker has handled the tap before the next step.
        Host.idle();
    }

    static void write(File file, String text) throws Exception {
        // Creates the parent folders first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
