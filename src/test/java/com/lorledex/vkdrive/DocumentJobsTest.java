/*
 * Drives the documents page end to end through the real activities, tapping rows and menu items,
 * then checking what the screens show and what the server and the external vkDrive folder hold
 * afterwards. Each test signs in through signedIn. It finds rows with row, which scrolls the
 * all-types list until the row is in view, and acts through menu, which opens a row's sheet and
 * taps an item by id. Background work is awaited by polling: waitForLocal waits until a download
 * has finished and its row is marked, and doc is polled until the server's copy is gone or back.
 * Delete timing is driven by advancing the main looper's clock, not by real waiting.
 */
package com.lorledex.vkdrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.SnackbarContentLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dpizarro.autolabel.library.AutoLabelUI;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.SearchActivity;
import com.lorledex.vkdrive.ui.fragments.DocsListFragment;
import com.lorledex.vkdrive.ui.fragments.DocumentsFragment;
import com.lorledex.vkdrive.viewer.TxtViewActivity;
import com.lorledex.vkdrive.viewer.image.PhotoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.vk.Host;
import stubs.vk.VkData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentJobsTest extends VkTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes and draws the photo as the start command does
    public void tappingDocumentsDownloadsAndShowsThemInTheViewers() throws Exception {
        MainActivity main = signedIn();
        row(main, "Shopping list.txt").performClick();
        // A tap on a document that is not yet local starts a viewer for a result; the intent's
        // component shows which viewer was picked for the file type.
        ShadowActivity.IntentForResult text = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TxtViewActivity.class.getName(), text.intent.getComponent().getClassName());
        // The viewer is built from the very intent the list sent, as the system would after the
        // tap.
        TxtViewActivity txt = Robolectric.buildActivity(TxtViewActivity.class, text.intent).setup().get();
        final TextView shown = txt.findViewById(R.id.text);
        // The text only appears once the download has delivered it, so the test polls until the
        // view is no longer empty.
        Host.waitFor(() -> shown.getText().length() > 0);
        assertEquals("\nMilk\nBread\nApples\nCoffee", shown.getText().toString());
        // The tap also keeps a copy in vkDrive/ and marks the row as local.
        waitForLocal(main, "Shopping list.txt", 501, "Shopping list.txt_501.txt");
        // Once local, a tap opens it in the viewer alone.
        row(main, "Shopping list.txt").performClick();
        assertEquals(new ComponentName(main, TxtViewActivity.class), shadowOf(main).getNextStartedActivity().getComponent());

        // A partial copy left by a cut-off view is resumed; the stand-in ignores the Range and
        // sends the whole file, which then takes the copy's place.
        local("Cat.jpg_504.jpg").getParentFile().mkdirs();
        // Writes the first half of the server's bytes, e.g. 500 of 1000, under the exact name the
        // app itself uses for document 504.
        Files.write(local("Cat.jpg_504.jpg").toPath(), java.util.Arrays.copyOf(doc(504).bytes, doc(504).bytes.length / 2));
        row(main, "Cat.jpg").performClick();
        ShadowActivity.IntentForResult photo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoViewActivity.class.getName(), photo.intent.getComponent().getClassName());
        PhotoViewActivity viewer = viewPhoto(photo.intent);
        // The pages run over the list's images (gif, jpg, png, newest first) starting at the tapped one.
        assertTrue(texts(viewer.getWindow().getDecorView()).contains("2 of 3"));
        assertTrue(texts(viewer.getWindow().getDecorView()).contains("Cat.jpg"));
        // The file must equal the server's bytes exactly, so the full response replaced the half
        // copy rather than being appended after it.
        assertArrayEquals(doc(504).bytes, Files.readAllBytes(local("Cat.jpg_504.jpg").toPath()));
        // The local files manager records the path relative to external storage, in the same form
        // FileDownloader.getFilePath writes into its builder.
        assertEquals("/vkDrive/Cat.jpg_504.jpg", LocalFilesManager.getInstance(main).getFilePath(504));

        // Opened with a list of images that lacks it, the viewer adds it last and starts there.
        photo.intent.putIntegerArrayListExtra("extra_docs_list", new ArrayList<>(java.util.Arrays.asList(503)));
        viewer = viewPhoto(photo.intent);
        assertTrue(texts(viewer.getWindow().getDecorView()).contains("2 of 2"));
    }

    @Test
    public void downloadRemoveAndOpenInAnotherApp() throws Exception {
        final MainActivity main = signedIn();
        // Without storage access the first try only asks for it; once granted, the next downloads.
        shadowOf(main.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(main, "Project files.zip", R.id.menu_download_local);
        // A permission request shows up in Robolectric as a started activity whose action ends in
        // REQUEST_PERMISSIONS; nothing is downloaded on this try.
        assertTrue(shadowOf(main).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        Host.grantStorage();
        menu(main, "Project files.zip", R.id.menu_download_local);
        // The download job is taken while it runs, because waitForLocal waits for it to leave the
        // map; holding the reference still lets its final progress be read.
        FileDownloader download = storage(main).getDownloads().get(506);
        waitForLocal(main, "Project files.zip", 506, "Project files.zip_506.zip");
        assertEquals(100, download.getProgress());
        // A menu download only stores the file: no viewer or other activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        menu(main, "Project files.zip", R.id.menu_remove_local);
        Host.idle();
        // Removing the local copy deletes the file and hides the row's local mark.
        assertFalse(local("Project files.zip_506.zip").exists());
        assertEquals(View.GONE, row(main, "Project files.zip").findViewById(R.id.imageCheck).getVisibility());

        String zip = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.archives";
        app.activityInfo.name = "org.example.archives.View";
        // Registers one app that resolves ACTION_VIEW for the zip MIME type, so opening in another
        // app has a target to start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType(zip), app);
        menu(main, "Project files.zip", R.id.menu_open_external);
        final Intent[] opened = new Intent[1];
        // Opening in another app first downloads the file again, so the test polls until the view
        // intent is started; the one-element array carries it out of the lambda.
        Host.waitFor(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(Uri.fromFile(local("Project files.zip_506.zip")), opened[0].getData());
        assertEquals(zip, opened[0].getType());
        assertArrayEquals(doc(506).bytes, Files.readAllBytes(local("Project files.zip_506.zip").toPath()));

        // Once local, a tap opens it in that app at once.
        waitForLocal(main, "Project files.zip", 506, "Project files.zip_506.zip");
        row(main, "Project files.zip").performClick();
        assertEquals(Uri.fromFile(local("Project files.zip_506.zip")), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void renameWithTags() throws Exception {
        final MainActivity main = signedIn();
        menu(main, "Meeting notes.txt", R.id.menu_rename);
        Host.idle();
        // The rename dialog is the latest dialog shown, and its title field starts with the
        // current title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.edit_rename);
        assertEquals("Meeting notes.txt", title.getText().toString());
        title.setText("Minutes.txt");
        EditText tags = dialog.findViewById(R.id.edit_tags);
        // Typing a comma turns the text before it into a label and empties the field.
        tags.append("budget,");
        assertEquals("budget", ((AutoLabelUI) dialog.findViewById(R.id.label_view)).getLabels().get(0).getText());
        assertEquals("", tags.getText().toString());
        // The last tag, typed without a comma, is still saved when the dialog is confirmed, joined
        // after the label with a comma.
        tags.append("plans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the list reloads under the new title, then checks that the server holds both
        // the title and the tag string.
        Host.waitFor(() -> row(main, "Minutes.txt") != null);
        assertEquals("Minutes.txt", doc(502).title);
        assertEquals("budget,plans", doc(502).tags);
    }

    @Test
    public void deleteAfterTheDelayOrUndoBeforeIt() throws Exception {
        final MainActivity main = signedIn();
        // The delete hides the row and shows an undo snackbar at once, while the server keeps the
        // document until the delay has passed.
        menu(main, "Shopping list.txt", R.id.menu_delete);
        assertNotNull(snackbar(main, "Shopping list.txt deleted"));
        assertNull(row(main, "Shopping list.txt"));
        assertNotNull(doc(501));
        passUndoDelay();
        Host.waitFor(() -> doc(501) == null);

        // A second delete within the delay commits the first at once, and has its own full delay.
        menu(main, "Project files.zip", R.id.menu_delete);
        // 2000 ms is less than the 3100 ms that passUndoDelay runs, so the zip's delete is still
        // pending when the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        DocumentItem notes = storage(main).getDocuments().get(502);
        menu(main, "Meeting notes.txt", R.id.menu_delete);
        SnackbarContentLayout undo = snackbar(main, "Meeting notes.txt deleted");
        assertNull(row(main, "Meeting notes.txt"));
        // The pending zip is sent as soon as the second delete starts, without waiting out its own
        // delay.
        Host.waitFor(() -> doc(506) == null);
        // The clock has now run 2000 + 1500 = 3500 ms since the first delete but only 1500 ms
        // since the second, so undo still catches the notes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        undo.getActionView().performClick();
        // Undo puts the document back into the app's documents at once, before any reload.
        assertSame(notes, storage(main).getDocuments().get(502));
        // Past the delay no delete is sent for the notes; the reload brings the row back and the
        // server still holds the document.
        passUndoDelay();
        Host.waitFor(() -> row(main, "Meeting notes.txt") != null);
        assertNotNull(doc(502));
    }

    @Test
    public void addAnotherUsersDocumentFoundBySearch() throws Exception {
        MainActivity main = signedIn();
        main.findViewById(R.id.card_search).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The search screen is built from the intent the search card started.
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Recipe", true);
        Host.waitFor(() -> row(search, "Recipe.txt") != null);
        menu(search, "Recipe.txt", R.id.menu_add);
        // Adding copies the other owner's document into owner 1001's documents, which back the
        // main list; owner 1002 still has its one document, so nothing was moved.
        Host.waitFor(() -> titles(1001).contains("Recipe.txt"));
        assertEquals(1, titles(1002).size());
    }

    @Test
    public void selectSeveralAndDownloadThemAtOnce() throws Exception {
        MainActivity main = signedIn();
        // A long click starts selection mode with this row already selected.
        row(main, "Shopping list.txt").performLongClick();
        Host.idle();
        // While selecting, a tap selects instead of opening.
        row(main, "Meeting notes.txt").performClick();
        Host.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, row(main, "Shopping list.txt").findViewById(R.id.image_photo_check).getVisibility());
        assertEquals(View.VISIBLE, row(main, "Meeting notes.txt").findViewById(R.id.image_photo_check).getVisibility());
        ActionBarContextView bar = Host.find(main.getWindow().getDecorView(), ActionBarContextView.class);
        // The contextual bar's title is the number of selected rows.
        assertEquals("2", bar.getTitle().toString());
        Menu menu = Host.find(bar, ActionMenuView.class).getMenu();
        assertFalse(menu.findItem(R.id.pick_add).isVisible());
        assertTrue(menu.findItem(R.id.pick_download).isVisible());
        // Downloads every selected document; each must land under its own name, and then selection
        // mode ends with its checks cleared.
        menu.performIdentifierAction(R.id.pick_download, 0);
        waitForLocal(main, "Shopping list.txt", 501, "Shopping list.txt_501.txt");
        waitForLocal(main, "Meeting notes.txt", 502, "Meeting notes.txt_502.txt");
        assertFalse(bar.isShown());
        assertEquals(View.GONE, row(main, "Meeting notes.txt").findViewById(R.id.image_photo_check).getVisibility());
    }

    // ---- the ways a person reaches the documents list ----

    /** Signed in on the documents page, with the sign-in's started activities cleared. */
    MainActivity signedIn() throws Exception {
        MainActivity main = startSignedIn().get();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The row showing a title on the all-types list of the documents page, scrolled to; or null. */
    static View row(FragmentActivity activity, String title) {
        // Walks the top fragments to the documents page and, inside it, to the list page whose
        // type argument is 0.
        for (Fragment documents : activity.getSupportFragmentManager().getFragments())
            if (documents instanceof DocumentsFragment)
                for (Fragment page : documents.getChildFragmentManager().getFragments())
                    if (page instanceof DocsListFragment && page.getArguments().getInt(DocsListFragment.EXTRA_TYPE) == 0) {
                        RecyclerView list = Host.find(page.getView(), RecyclerView.class);
                        // First scrolls back to the top one screen at a time, so rows above the
                        // current position are found too.
                        while (list.canScrollVertically(-1))
                            list.scrollBy(0, -list.getHeight());
                        // Then moves down half a screen per pass, so each view overlaps the last
                        // and no row is skipped. more is read before the scan, so the final screen
                        // is still searched after scrolling down is no longer possible.
                        for (boolean more = true; more; list.scrollBy(0, list.getHeight() / 2)) {
                            more = list.canScrollVertically(1);
                            for (int i = 0; i < list.getChildCount(); i++) {
                                TextView text = list.getChildAt(i).findViewById(R.id.text);
                                if (text != null && title.equals(text.getText().toString()))
                                    return list.getChildAt(i);
                            }
                        }
                    }
        // Null when there is no documents page, no list of type 0, or no row showing the title;
        // callers use this to see a row vanish.
        return null;
    }

    /** Opens a row's context menu and taps one of its items. */
    static void menu(FragmentActivity activity, String title, int itemId) {
        // The row's menu icon opens a sheet as a dialog, which is then taken as the latest dialog.
        row(activity, title).findViewById(R.id.image_search_menu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = Host.find(sheet.getWindow().getDecorView(), GridView.class);
        ListAdapter items = grid.getAdapter();
        // Matches both the item id and visibility, so a hidden item with that id is never tapped;
        // the click passes a null view and the adapter's id for position i.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) instanceof MenuItem && ((MenuItem) items.getItem(i)).getItemId() == itemId
                    && ((MenuItem) items.getItem(i)).isVisible()) {
                grid.performItemClick(null, i, items.getItemId(i));
                return;
            }
        // Fails the test when no shown item has the id.
        throw new AssertionError("No such menu item shown: " + title);
    }

    /** The shown snackbar with this message, or null. */
    static SnackbarContentLayout snackbar(Activity activity, String message) {
        // Idles the main looper first, so a snackbar posted by the last action is attached before
        // the search.
        Host.idle();
        List<SnackbarContentLayout> found = new ArrayList<>();
        // Searches the whole window tree under the decor view.
        collect(activity.getWindow().getDecorView(), SnackbarContentLayout.class, found);
        for (SnackbarContentLayout bar : found)
            if (message.equals(bar.getMessageView().getText().toString()))
                return bar;
        return null;
    }

    /**
     * Depth first in pre-order: the view itself is checked before its children, so matches come
     * out in layout order.
     */
    private static <T> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), type, out);
    }

    /** Starts the photo viewer and waits until the tapped image is drawn, once the enter transition has ended. */
    static PhotoViewActivity viewPhoto(Intent intent) throws Exception {
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // Robolectric plays no activity transitions: end the shared-element one as the system would.
        Transition enter = viewer.getWindow().getSharedElementEnterTransition();
        // The listeners are copied first, so one that removes itself in onTransitionEnd cannot
        // change the list being looped over.
        for (Transition.TransitionListener l : new ArrayList<Transition.TransitionListener>(
                ReflectionHelpers.<List<Transition.TransitionListener>>getField(enter, "mListeners")))
            l.onTransitionEnd(enter);
        // The tapped page is the pager's first child. Robolectric draws no frames: draw the screen
        // as the display would until the photo is drawn.
        final SubsamplingScaleImageView image = Host.find(viewer.getWindow().getDecorView(), SubsamplingScaleImageView.class);
        final View screen = viewer.getWindow().getDecorView();
        // The canvas has the decor view's size, so each draw covers the whole screen.
        final Canvas display = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws the screen once per poll and stops when the image view reports itself ready.
        Host.waitFor(() -> {
            screen.draw(display);
            return image.isReady();
        });
        return viewer;
    }

    /** Lets the clock run past DocumentManager's undo delay. */
    static void passUndoDelay() {
        // 3100 ms of main-looper time; the delete tests count their partial waits against this
        // value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    static DocumentsStorage storage(Activity activity) {
        // The application object is itself the documents storage, so downloads, documents and
        // pending deletes are read straight from it.
        return (DocumentsStorage) activity.getApplication();
    }

    static File local(String name) {
        // The external vkDrive folder that FileDownloader writes into.
        return new File(Environment.getExternalStorageDirectory(), "vkDrive/" + name);
    }

    /** Waits until the file holds the document's bytes and its row shows the local mark. */
    void waitForLocal(final FragmentActivity activity, final String title, final int id, String name) throws Exception {
        final File file = local(name);
        // Four conditions: no download job left for the id, a file length equal to the server's,
        // the row present, and its local mark shown.
        Host.waitFor(() -> storage(activity).getDownloads().get(id) == null && file.length() == doc(id).bytes.length
                && row(activity, title) != null
                && row(activity, title).findViewById(R.id.imageCheck).getVisibility() == View.VISIBLE);
        // Equal length does not prove equal content, so the bytes are compared once the wait ends.
        assertArrayEquals(doc(id).bytes, Files.readAllBytes(file.toPath()));
    }

    /** Anna's document on the server, or null. */
    VkData.Doc doc(int id) {
        // Looks only at owner 1001's documents; a null result means the server no longer holds the
        // document, which the delete tests wait for.
        for (VkData.Doc d : server.data().documentsOf(1001))
            if (d.id == id)
                return d;
        return null;
    }

    List<String> titles(int owner) {
        List<String> out = new ArrayList<>();
        // Titles come in the server's order, with duplicates kept.
        for (VkData.Doc d : server.data().documentsOf(owner))
            out.add(d.title);
        return out;
    }
}
