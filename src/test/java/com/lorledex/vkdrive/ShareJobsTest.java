/*
 * Exercises the app's sharing flows end to end under Robolectric against the VK server object
 * `server`: downloaded documents go to other installed apps, documents go to friends as messages,
 * and files shared in from another app are uploaded before they can be sent. Screens are read and
 * driven by visible text through byText, rowOf, tap and sheet, and background work is waited out
 * with Host.waitFor and Host.idle. Some tests hold the monitor of server.data() or
 * server.uploads() so replies stay back while UI steps run, and the replies flow once the block
 * ends. The static helpers at the end are package-visible and take no state of the test.
 */
package com.lorledex.vkdrive;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorledex.vkdrive.data.ShareItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.ExternalShareActivity;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.PickFriendActivity;
import com.lorledex.vkdrive.ui.adapter.FriendsListAdapter;
import com.lorledex.vkdrive.ui.fragments.PickFriendFragment;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import stubs.vk.Host;
import stubs.vk.VkData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Relies on VkTestBase for server, startSignedIn() and texts(), none of which is declared here.
 */
public class ShareJobsTest extends VkTestBase {

    @Test
    public void shareDocumentsToSecondAppRecordsHistory() throws Exception {
        // Mail Box has filters for both ACTION_SEND and ACTION_SEND_MULTIPLE, so it is offered for
        // one document and for several. Note Pad takes ACTION_SEND only, so it drops out of the
        // second sheet below.
        installApp("org.example.mail", "Mail Box", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        installApp("org.example.notes", "Note Pad", Intent.ACTION_SEND);
        // The shopping list's extension is one no type is known for.
        for (VkData.Doc d : server.data().documentsOf(1001))
            if (d.id == 501)
                d.ext = "shoplist";
        // startSignedIn() returns the ActivityController, and get() unwraps the running
        // MainActivity.
        final MainActivity main = startSignedIn().get();
        View screen = main.getWindow().getDecorView();
        // Other apps get files, so the documents are downloaded first, from the selection.
        select(main, "Shopping list.txt", "Meeting notes.txt").performIdentifierAction(R.id.pick_download, 0);
        final LocalFilesManager local = LocalFilesManager.getInstance(main);
        // Sharing needs local files, so this waits until both downloads have a path in
        // LocalFilesManager.
        Host.waitFor(() -> local.getFilePath(501) != null && local.getFilePath(502) != null);

        // Climbs from the title text to its relativeDocItem row, then opens that row's own menu
        // button, which works on one document.
        rowOf(screen, "Shopping list.txt", R.id.relativeDocItem).findViewById(R.id.image_search_menu).performClick();
        tap(sheet(), "Share");
        // The app itself takes ACTION_SEND too (ExternalShareActivity).
        assertEquals(Arrays.asList("Send to friends", "vkDrive", "Mail Box", "Note Pad"), texts(sheet()));
        tap(sheet(), "Mail Box");
        // The share is started for a result, so it is read from the started-for-result queue, and
        // reading it also removes it from the queue.
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail", sent.getComponent().getPackageName());
        assertEquals(true, sent.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // The history is kept per destination package. This first share holds only 501, the row
        // the menu was opened on, even though both documents were downloaded.
        assertEquals(Arrays.asList(501), local.getShareHistory("org.example.mail").get(0).getDocsIds());

        // Several documents go as one ACTION_SEND_MULTIPLE, to the apps that take several files.
        select(main, "Shopping list.txt", "Meeting notes.txt").performIdentifierAction(R.id.pick_share, 0);
        // Note Pad is gone because its only filter is ACTION_SEND.
        assertEquals(Arrays.asList("Send to friends", "vkDrive", "Mail Box"), texts(sheet()));
        tap(sheet(), "Mail Box");
        sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // One EXTRA_STREAM list carries both files, so there is one Uri per selected document.
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // One file of unknown type makes the whole send of any type.
        assertEquals("*/*", sent.getType());
        ArrayList<ShareItem> history = local.getShareHistory("org.example.mail");
        // Both ids are compared as sets, so their order in the share does not matter. get(0) is
        // this newer share and not the single-document share from before.
        assertEquals(new HashSet<>(Arrays.asList(501, 502)), new HashSet<>(history.get(0).getDocsIds()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendDocumentsToFriendListThenFloodErrorShows() throws Exception {
        ActivityController<MainActivity> main = startSignedIn();
        // The same docs intent is used for two pickers. Each call passes a copy, because
        // pickFriends changes its argument with setClass.
        Intent docs = new Intent().putIntegerArrayListExtra(PickFriendActivity.EXTRA_DOCS, new ArrayList<>(Arrays.asList(501, 502)));
        PickFriendActivity pick = pickFriends(new Intent(docs));
        final View screen = pick.getWindow().getDecorView();
        // With no query typed, all four friends are listed.
        assertEquals(true, texts(screen).containsAll(Arrays.asList("Boris Ivanov", "Vera Smirnova", "Dmitry Orlov", "Elena Kuznetsova")));
        SearchView search = pick.findViewById(R.id.searchView);
        // The false argument only types the query without submitting it; the search still runs
        // from the text change.
        search.setQuery("smir", false);
        Host.waitFor(() -> byText(screen, "Boris Ivanov") == null && byText(screen, "Vera Smirnova") != null);
        // Vera comes online on VK: a pull reads the same search again and shows it.
        Field users = VkData.class.getDeclaredField("_users");
        users.setAccessible(true);
        ((Map<Integer, JSONObject>) users.get(server.data())).get(1003).put("online", 1);
        // Calls onRefresh on the PickFriendFragment page directly, as a pull-to-refresh gesture
        // would.
        BrowseJobsTest.page(pick, PickFriendFragment.class).onRefresh();
        Host.waitFor(() -> byText(screen, "online") != null);
        // Replies to searches changed since are left out.
        synchronized (server.data()) {
            search.setQuery("", false);
            Host.idle();
            search.setQuery("smir", false);
            Host.idle();
        }
        Host.waitFor(() -> byText(screen, "Vera Smirnova") != null);
        // Real time plus frames give any late reply a chance to land first. Had the stale "" list
        // been applied, Boris would show here.
        Thread.sleep(300);
        frames();
        assertEquals(null, byText(screen, "Boris Ivanov"));
        // A search changed again at once runs too.
        search.setQuery("vera", false);
        search.setQuery("", false);
        // Dmitry does not match "vera", so he shows only once the empty query's full list has been
        // loaded.
        Host.waitFor(() -> byText(screen, "Dmitry Orlov") != null);

        final Menu menu = ((Toolbar) pick.findViewById(R.id.toolbar)).getMenu();
        // The id of the friend-list menu item titled "Family". It is waited for because the lists'
        // menu is filled after VK answers.
        final int family = 1 + 2131296360;
        Host.waitFor(() -> menu.findItem(family) != null);
        assertEquals("Family", menu.findItem(family).getTitle());
        // Filtering by that list hides Dmitry and shows Boris.
        menu.performIdentifierAction(family, 0);
        Host.waitFor(() -> byText(screen, "Dmitry Orlov") == null && byText(screen, "Boris Ivanov") != null);
        // pick_all selects every friend in the current list, so Done goes to all of them after
        // confirming.
        menu.performIdentifierAction(R.id.pick_all, 0);
        Host.idle();
        byText(screen, "Done").performClick();
        confirm();
        // One message is sent per selected friend, two in all.
        Host.waitFor(() -> server.data().sentMessages().size() == 2);
        HashSet<Integer> peers = new HashSet<>();
        for (VkData.Message m : server.data().sentMessages()) {
            // Every message carries both documents in one attachment string: doc, owner 1001,
            // underscore, document id, underscore, a word-character suffix, with 501 before 502
            // and a comma between them.
            assertEquals(true, m.attachment.matches("doc1001_501_\\w+,doc1001_502_\\w+"));
            peers.add(m.peerId);
        }
        assertEquals(new HashSet<>(Arrays.asList(1002, 1003)), peers);

        // The same documents to Boris again at once: the server refuses with flood control.
        rowOf(pickFriends(new Intent(docs)).getWindow().getDecorView(), "Boris Ivanov", R.id.friend_back).performClick();
        confirm();
        // The errors are collected in the application's DocumentsStorage set, and the wait ends as
        // soon as one is recorded.
        final HashSet<Integer> errors = ((DocumentsStorage) RuntimeEnvironment.getApplication()).getErrors();
        Host.waitFor(() -> !errors.isEmpty());
        // Pausing and resuming MainActivity is what brings the flood-control text onto its screen,
        // as the assert below checks.
        main.pause().resume();
        Host.idle();
        assertEquals(true, texts(main.get().getWindow().getDecorView()).contains("Too many messages sent. Try again later."));
    }

    @Test
    public void friendRowsAreAnnouncedWhereTheyLand() {
        // The adapter is built on a bare RecyclerView, with null as its third argument, so no
        // activity is needed.
        FriendsListAdapter adapter = new FriendsListAdapter(RuntimeEnvironment.getApplication(), new RecyclerView(RuntimeEnvironment.getApplication()), null);
        // Rows is given the adapter's getItemViewType, and rows.check() runs after each change so
        // every change is checked.
        BrowseJobsTest.Rows rows = new BrowseJobsTest.Rows(adapter, adapter::getItemViewType);
        // The first friend comes with both spacers.
        adapter.addItem(new VKApeUser());
        rows.check();
        adapter.addItem(new VKApeUser());
        // A loading row follows the friends while more are fetched, and goes again.
        adapter.addProgress();
        // The loading row is not counted as a friend: two friends, one progress row.
        assertEquals(2, adapter.getFriendsCount());
        rows.check();
        adapter.removeProgress();
        rows.check();
        // Two friends plus the two spacers make 4 rows once the loading row is removed.
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void filesSharedFromAnotherAppAreSentToFriendOnceUploaded() throws Exception {
        ActivityController<MainActivity> main = startSignedIn();
        File root = Environment.getExternalStorageDirectory();
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> streams = new ArrayList<>();
        for (String name : new String[]{"trip.txt", "budget.txt"}) {
            File file = new File(root, "Download/" + name);
            file.getParentFile().mkdirs();
            // Each file's content is its own name in UTF-8.
            Files.write(file.toPath(), name.getBytes("UTF-8"));
            paths.add(file.getPath());
            streams.add(Uri.fromFile(file));
        }
        ExternalShareActivity external = Robolectric.buildActivity(ExternalShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)).setup().get();
        tap(sheet(), "Send to friends");
        // The intent the share activity started is handed to the running MainActivity through
        // newIntent, and it is MainActivity that then starts the picker.
        main.newIntent(shadowOf(external).getNextStartedActivity());
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PickFriendActivity.class.getName(), started.getComponent().getClassName());
        // The picker gets plain file paths, in the order the streams were shared, not the Uris.
        assertEquals(paths, started.getStringArrayListExtra(PickFriendActivity.EXTRA_UPLOADS_PATHS));
        String uploading = "Some files are still uploading. Wait until they are done, then send them.";
        View screen;
        // While the stand-in holds the uploads back, one friend or two are told to wait.
        synchronized (server.uploads()) {
            screen = pickFriends(started).getWindow().getDecorView();
            // A single tap tries to send to Elena at once, and the dialog refuses because the
            // uploads are still held.
            rowOf(screen, "Elena Kuznetsova", R.id.friend_back).performClick();
            assertEquals(uploading, confirm());
            // A long press selects Elena, and the next tap adds Boris, so Done below sends to
            // both, and that send is refused too.
            rowOf(screen, "Elena Kuznetsova", R.id.friend_back).performLongClick();
            rowOf(screen, "Boris Ivanov", R.id.friend_back).performClick();
            Host.idle();
            byText(screen, "Done").performClick();
            assertEquals(uploading, confirm());
            // No message reaches the server while uploads are unfinished.
            assertEquals(0, server.data().sentMessages().size());
        }
        // Each upload works on a copy in vkDrive/, deleted once the document is saved and handed on.
        final File trip = new File(root, "vkDrive/trip.txt"), budget = new File(root, "vkDrive/budget.txt");
        // An id above 0 means the server has the document, and the missing copies show the local
        // upload work has finished.
        Host.waitFor(() -> idOf("trip.txt") > 0 && idOf("budget.txt") > 0 && !trip.exists() && !budget.exists());

        // The assert below expects peer 1005 alone, so the selection of Elena and Boris survived
        // the refused send and this tap takes Boris out of it.
        rowOf(screen, "Boris Ivanov", R.id.friend_back).performClick();
        Host.idle();
        byText(screen, "Done").performClick();
        confirm();
        Host.waitFor(() -> server.data().sentMessages().size() == 1);
        VkData.Message sent = server.data().sentMessages().get(0);
        assertEquals(1005, sent.peerId);
        // The attachment lists trip before budget, the order in which they were shared, each under
        // its id at the server.
        assertEquals(true, sent.attachment.matches("doc1001_" + idOf("trip.txt") + "_\\w+,doc1001_" + idOf("budget.txt") + "_\\w+"));
    }

    @Test
    public void friendPickerTurnedWhileUploadingUploadsOnceAndSendsWhenDone() throws Exception {
        startSignedIn();
        File root = Environment.getExternalStorageDirectory(), file = new File(root, "Download/trip.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "trip".getBytes("UTF-8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickFriendActivity.class)
                .putStringArrayListExtra(PickFriendActivity.EXTRA_UPLOADS_PATHS, new ArrayList<>(Arrays.asList(file.getPath())));
        ActivityController<PickFriendActivity> pick = Robolectric.buildActivity(PickFriendActivity.class, intent);
        final View screen;
        // Holding server.uploads() keeps the upload unfinished through the recreate. The inner
        // hold on server.data() keeps the first search unanswered until the picker has been
        // recreated.
        synchronized (server.uploads()) {
            // Turned with a query typed, the picker still searches, and holds sending back while the
            // upload runs.
            synchronized (server.data()) {
                pick.setup();
                frames();
                ((SearchView) pick.get().findViewById(R.id.searchView)).setQuery("iva", false);
                // recreate() rebuilds the activity as a configuration change does, with "iva"
                // typed.
                pick.recreate();
                frames();
            }
            screen = pick.get().getWindow().getDecorView();
            // Boris showing after the hold ends proves the recreated picker ran the search for the
            // kept query.
            Host.waitFor(() -> byText(screen, "Boris Ivanov") != null);
            ((SearchView) pick.get().findViewById(R.id.searchView)).setQuery("ivan", false);
            Host.waitFor(() -> byText(screen, "Vera Smirnova") == null && byText(screen, "Boris Ivanov") != null);
            rowOf(screen, "Boris Ivanov", R.id.friend_back).performClick();
            // Even after the recreate, sending is held back while the upload runs.
            assertEquals("Some files are still uploading. Wait until they are done, then send them.", confirm());
        }
        final File copy = new File(root, "vkDrive/trip.txt");
        Host.waitFor(() -> idOf("trip.txt") > 0 && !copy.exists());
        rowOf(screen, "Boris Ivanov", R.id.friend_back).performClick();
        confirm();
        Host.waitFor(() -> server.data().sentMessages().size() == 1);
        assertEquals(true, server.data().sentMessages().get(0).attachment.matches("doc1001_" + idOf("trip.txt") + "_\\w+"));
        // Counts the uploaded documents titled trip.txt. Exactly one proves the recreate did not
        // start a second upload of the same file.
        int uploaded = 0;
        for (VkData.Doc d : server.data().documentsOf(1001))
            uploaded += d.title.equals("trip.txt") ? 1 : 0;
        assertEquals(1, uploaded);
    }

    /** The id of the user's document with this title at the stand-in, or 0. */
    private int idOf(String title) {
        // Scans the documents of owner 1001, and the first match wins. Returning 0 lets waits use
        // "id above 0" to mean uploaded.
        for (VkData.Doc d : server.data().documentsOf(1001))
            if (d.title.equals(title))
                return d.id;
        return 0;
    }

    /** Starts the friend picker with these extras and waits for the friends. */
    private PickFriendActivity pickFriends(Intent intent) throws Exception {
        // Changes the caller's intent in place, so callers that reuse an intent pass a copy.
        intent.setClass(RuntimeEnvironment.getApplication(), PickFriendActivity.class);
        final PickFriendActivity pick;
        // On a device the first frame, which builds the menu the friend lists go into, comes long
        // before VK answers; Robolectric's clock stands still, so VK waits here for one frame.
        synchronized (server.data()) {
            // setup() runs the activity up to resumed and visible, while the lock keeps VK's
            // answer back until frames() has run.
            pick = Robolectric.buildActivity(PickFriendActivity.class, intent).setup().get();
            frames();
        }
        // Boris is used as the sign that the friend list has arrived.
        Host.waitFor(() -> byText(pick.getWindow().getDecorView(), "Boris Ivanov") != null);
        return pick;
    }

    /** Answers yes in the confirmation dialog that shows up; returns its message. */
    private static String confirm() throws Exception {
        // Waits until the newest dialog is an AlertDialog and is showing, because it is often
        // opened from background work.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is read from the platform's android.R.id.message view inside the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the positive button run before returning.
        Host.idle();
        return message;
    }

    /** Long-presses the first title and taps the others on the documents list; returns the selection's menu. */
    static Menu select(MainActivity main, String... titles) {
        // The long press starts selection mode, and the taps that follow add the other rows to it.
        DocumentJobsTest.row(main, titles[0]).performLongClick();
        for (int i = 1; i < titles.length; i++)
            DocumentJobsTest.row(main, titles[i]).performClick();
        Host.idle();
        // The selection's menu is in the ActionMenuView inside the ActionBarContextView, so both
        // are found by type from the decor view.
        return Host.find(Host.find(main.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class).getMenu();
    }

    /** An installed app with one activity that takes these actions (ACTION_SEND if none) of any type. */
    static void installApp(String pkg, String label, String... actions) throws Exception {
        // The app is registered through Robolectric's ShadowPackageManager, so the package
        // manager's queries find it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        packages.setApplicationIcon(pkg, new ColorDrawable());
        ComponentName send = new ComponentName(pkg, pkg + ".Send");
        // The activity gets the same label as the app, and that label is the entry shown in the
        // share sheet.
        packages.addActivityIfNotPresent(send).nonLocalizedLabel = label;
        for (String action : actions.length == 0 ? new String[]{Intent.ACTION_SEND} : actions)
            packages.addIntentFilterForActivity(send, new IntentFilter(action, "*/*"));
    }

    /** Lets the clock run for a few frames, so layouts, menus and animations settle. */
    static void frames() {
        // Moves the main looper's clock 500 ms forward and runs everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The shown TextView with this text, or null. */
    static TextView byText(View view, String text) {
        // The whole text must match exactly, and hidden views never match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        // Depth-first in child order; views that are not ViewGroups skip the loop, and the first
        // match anywhere wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The view with this id around the shown text: its row. */
    static View rowOf(View screen, String text, int id) {
        // Climbs parent by parent from the text to the nearest ancestor with this id.
        View v = byText(screen, text);
        while (v.getId() != id)
            v = (View) v.getParent();
        return v;
    }

    /** The entries of the bottom sheet shown last. */
    static AbsListView sheet() {
        // Idles first so that the dialog opened by the last tap is showing.
        Host.idle();
        // The sheet's entries are the first AbsListView inside the latest dialog.
        return Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class);
    }

    /** The entries of the popup menu shown last. */
    static AbsListView popup() {
        // Runs frames, not just an idle, so the popup can finish its layout before its list is
        // read.
        frames();
        return Host.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), AbsListView.class);
    }

    /** Taps the entry with this title, as a finger on it does. */
    static void tap(AbsListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (byText(list.getChildAt(i), title) != null) {
                // Child indexes count only the rows on screen, so the adapter position adds the
                // first visible position: first visible 3 and child 1 give position 4.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                Host.idle();
                return;
            }
        // The error lists the entries that are there, for diagnosis.
        throw new AssertionError("No entry " + title + " in " + texts(list));
    }
}
