/*
 * Robolectric tests of the documents page: type tabs, pull to refresh, adapter notices, the
 * offline list and download-on-open opt-outs that survive a restart. Each test starts signed in,
 * taps tabs to reach DocsListFragment instances and reads the rows laid out in their RecyclerView.
 * The static helpers drive the same UI for other tests: tab selects a tab and list finds its
 * fragment by the EXTRA_TYPE argument, openMenu and choose work the bottom sheet grid, while
 * networkOff and restartProcess change the environment between two MainActivity instances.
 */
package com.lorledex.vkdrive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.OpenFileSupporter;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter;
import com.lorledex.vkdrive.ui.fragments.DocsListFragment;
import com.lorledex.vkdrive.ui.fragments.DocumentsFragment;
import com.lorledex.vkdrive.viewer.TxtViewActivity;
import com.lorledex.vkdrive.viewer.image.PhotoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import stubs.vk.Host;
import stubs.vk.VkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseJobsTest extends VkTestBase {

    @Test
    public void typeTabsListTheirTypeAndPullToRefreshShowsNewDocument() throws Exception {
        MainActivity activity = startSignedIn().get();
        // Tab 1 is the Text type; its two documents must be laid out before the list is checked.
        DocsListFragment text = tab(activity, 1);
        Host.waitFor(() -> titles(text).size() == 2);
        assertEquals(Arrays.asList("Meeting notes.txt", "Shopping list.txt"), titles(text));

        // Another user's text document is added on VK; pulling the Text tab down shows it.
        Map<String, String> add = new HashMap<>();
        add.put("access_token", server.data().issueToken());
        add.put("owner_id", "1002");
        add.put("doc_id", "601");
        add.put("access_key", "b0424b582f23c183");
        // docs.add is called on the server's data directly, as another client would, so the app
        // learns of it only by reloading.
        server.data().call("docs.add", add);
        pull(text);
        Host.waitFor(() -> titles(text).size() == 3);
        // Each row as drawn, newest first, once.
        assertEquals(Arrays.asList("Recipe.txt", "Meeting notes.txt", "Shopping list.txt"), drawn(text));
        // The All tab, loaded before, lists it too once pulled.
        DocsListFragment all = tab(activity, 0);
        pull(all);
        Host.waitFor(() -> titles(all).contains("Recipe.txt"));

        DocsListFragment images = tab(activity, 4);
        Host.waitFor(() -> titles(images).size() == 2);
        assertEquals(Arrays.asList("Cat.jpg", "Sunset.png"), titles(images));

        // The empty Video tab, reloaded twice while VK still answers the first, lists a new video
        // once.
        DocsListFragment video = tab(activity, 6);
        pull(video);
        Map<String, String> save = new HashMap<>();
        save.put("access_token", add.get("access_token"));
        // The upload URL carries its hash after hash=; that part names the upload for
        // server.data().upload, which returns the file value docs.save expects.
        String url = server.data().call("docs.getUploadServer", save).getJSONObject("response").getString("upload_url");
        save.put("file", server.data().upload(url.replaceAll(".*hash=", ""), "Trip.mp4", new byte[64]).getString("file"));
        server.data().call("docs.save", save);
        // Both onRefresh calls, 300 ms apart, and a Host.idle run while this thread holds the
        // monitor of server.data().
        synchronized (server.data()) {
            video.onRefresh();
            Thread.sleep(300);
            video.onRefresh();
            Thread.sleep(300);
            Host.idle();
        }
        Host.waitFor(() -> titles(video).contains("Trip.mp4"));
        // Waiting again and redrawing gives a late second answer time to land; a single Trip.mp4
        // row shows the two reloads did not add it twice.
        Thread.sleep(300);
        video.notifyDataSetChanged();
        Host.idle();
        assertEquals(Arrays.asList("Trip.mp4"), drawn(video));
    }

    @Test
    public void listRowsAreAnnouncedWhereTheyLand() throws Exception {
        DocsListFragment text = tab(startSignedIn().get(), 1);
        Host.waitFor(() -> titles(text).size() == 2);
        DocsListAdapter adapter = (DocsListAdapter) text.getView().<RecyclerView>findViewById(R.id.recycler_view).getAdapter();
        // Rows starts its copy from the current rows, so only notices after this point are
        // replayed.
        Rows rows = new Rows(adapter, adapter::get);
        // Past the end, an id goes in ahead of the last two rows, and is announced there.
        adapter.addItem(9, 700, 0);
        // check compares the copy built from the insert notice with the adapter's rows, so a
        // notice at any other position fails.
        rows.check();
        // Once the last documents are gone the list is empty: rows added then bring the spacers back.
        while (adapter.getItemCount() > 0)
            adapter.removeItemByIndex(1);
        // Added to the emptied list, document 503 comes back with a 0 row on each side; these
        // checks read now() directly rather than the replayed copy.
        adapter.addItemReversedNotNotify(503, 0);
        assertEquals(Arrays.<Object>asList(0, 503, 0), rows.now());
        adapter.removeItemByIndex(1);
        // addTemporaryNotNotify returns the index the row landed at, 1, after the leading 0 row.
        assertEquals(1, (int) adapter.addTemporaryNotNotify(0, -3, 0));
        assertEquals(Arrays.<Object>asList(0, -3, 0), rows.now());
    }

    /** Replays an adapter's notices on a copy of its rows: a notice at the wrong place leaves the copy unlike the rows. */
    static class Rows extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> _adapter;
        /**
         * Reads the value of the row at a position; the test passes adapter::get.
         */
        private final IntFunction<Object> _row;
        /**
         * The adapter's rows as rebuilt from the notices received so far.
         */
        private final List<Object> _copy = new ArrayList<>();

        Rows(RecyclerView.Adapter<?> adapter, IntFunction<Object> row) {
            _adapter = adapter;
            _row = row;
            // The copy is filled before registering, so it starts equal to the adapter.
            onChanged();
            adapter.registerAdapterDataObserver(this);
        }

        List<Object> now() {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < _adapter.getItemCount(); i++)
                out.add(_row.apply(i));
            return out;
        }

        void check() {
            assertEquals(now(), _copy);
        }

        @Override
        public void onChanged() {
            _copy.clear();
            _copy.addAll(now());
        }

        /**
         * Inserted rows are read from the adapter at their announced positions, so a wrong start
         * copies the wrong values and check fails.
         */
        @Override
        public void onItemRangeInserted(int start, int count) {
            _copy.addAll(start, now().subList(start, start + count));
        }

        /**
         * Removal drops the announced range; change and move notices, not overridden, leave the
         * copy as it is.
         */
        @Override
        public void onItemRangeRemoved(int start, int count) {
            _copy.subList(start, start + count).clear();
        }
    }

    @Test
    public void offlineListsDownloadedFilesAndHidesOnlineActions() throws Exception {
        MainActivity activity = startSignedIn().get();
        DocsListFragment text = tab(activity, 1);
        Host.waitFor(() -> titles(text).size() == 2);
        // Downloads through the row menu; the wait ends when no download is running and document
        // 501 is marked local.
        choose(openMenu(text, "Shopping list.txt"), R.id.menu_download_local);
        Host.waitFor(() -> storage().getDownloads().size() == 0 && storage().getDocuments().get(501).isLocal());

        networkOff(server);
        // Built after the network is off, this MainActivity starts with no connection.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        DocsListFragment all = tab(offline, 0);
        // Only the downloaded document is left in the All tab.
        Host.waitFor(() -> titles(all).size() == 1);
        assertEquals(Arrays.asList("Shopping list.txt"), titles(all));
        List<String> actions = items(openMenu(all, "Shopping list.txt"));
        assertTrue(actions.toString(), actions.contains("Remove download"));
        for (String online : new String[]{"Delete", "Edit", "Add to my documents", "Download"})
            assertFalse(actions.toString(), actions.contains(online));
    }

    @Test
    public void optOutOfDownloadOnOpenPerFileAndPerTypeIsKeptAcrossRestarts() throws Exception {
        MainActivity activity = startSignedIn().get();
        // Tab 2 is selected so both its neighbours, Text (1) and GIF (3), are held by the page and
        // reachable through list.
        tab(activity, 2);
        DocsListFragment text = list(activity, 1), gif = list(activity, 3);
        Host.waitFor(() -> titles(text).size() == 2 && titles(gif).size() == 1);
        choose(openMenu(text, "Shopping list.txt"), R.id.menu_ignore_local);
        GridView sheet = openMenu(gif, "Dancing.gif");
        // The sheet names the row's type, here GIF, in its type opt-out item.
        assertTrue(items(sheet).toString(), items(sheet).contains("Open GIF without keeping a copy"));
        choose(sheet, R.id.menu_ignore_local_type);

        // Clears the opt-out and local-file singletons so the new activity reads both back from
        // storage.
        restartProcess();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Between Text and GIF, so both stay laid out (a row tap starts a scene transition, which
        // holds the window's layout under Robolectric).
        tab(again, 2);
        DocsListFragment text2 = list(again, 1), gif2 = list(again, 3);
        Host.waitFor(() -> titles(text2).size() == 2 && titles(gif2).size() == 1);
        // The map is kept and checked after the taps; a tap on an opted-out file must not add a
        // FileDownloader.
        SparseArray<FileDownloader> downloads = storage().getDownloads();
        row(text2, "Shopping list.txt").performClick();
        assertEquals(TxtViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        row(gif2, "Dancing.gif").performClick();
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, downloads.size());

        // A text file that was not opted out still downloads when opened.
        row(text2, "Meeting notes.txt").performClick();
        // The download appears under the document id, 502, and leaves the map when it ends.
        assertNotNull(downloads.get(502));
        Host.waitFor(() -> downloads.size() == 0);
        assertTrue(storage().getDocuments().get(502).isLocal());

        // An opted-out image is shown from the cache, not marked as kept.
        tab(again, 0);
        DocumentJobsTest.menu(again, "Sunset.png", R.id.menu_ignore_local);
        DocumentJobsTest.row(again, "Sunset.png").performClick();
        // viewPhoto shows the photo from the intent the row tap started for a result.
        DocumentJobsTest.viewPhoto(shadowOf(again).getNextStartedActivityForResult().intent);
        assertFalse(storage().getDocuments().get(503).isLocal());
    }

    // ---- helpers shared with AccountJobsTest ----

    static DocumentsStorage storage() {
        // The application object itself holds the documents and downloads.
        return (DocumentsStorage) RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first fragment of the given class in the activity's fragment manager and fails
     * the test if there is none.
     */
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** Taps a tab of the documents page and returns the list it shows. */
    static DocsListFragment tab(MainActivity activity, int position) {
        ((TabLayout) page(activity, DocumentsFragment.class).getView().findViewById(R.id.tabs)).getTabAt(position).select();
        Host.idle();
        // list matches the tab position with EXTRA_TYPE, so tab positions and type numbers are the
        // same here.
        return list(activity, position);
    }

    /** The list of a tab the documents page holds (the shown tab and its neighbours). */
    static DocsListFragment list(MainActivity activity, int position) {
        DocumentsFragment documents = page(activity, DocumentsFragment.class);
        for (Fragment f : documents.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt(DocsListFragment.EXTRA_TYPE) == position)
                return (DocsListFragment) f;
        throw new AssertionError("No tab " + position);
    }

    /** The titles of the document rows shown, sorted. */
    static List<String> titles(DocsListFragment list) {
        List<String> out = drawn(list);
        Collections.sort(out);
        return out;
    }

    /** The titles of the document rows shown, in the order they are drawn. */
    static List<String> drawn(DocsListFragment list) {
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Children without an R.id.text view are skipped, and only children laid out now are
            // read, not rows scrolled off.
            TextView title = recycler.getChildAt(i).findViewById(R.id.text);
            if (title != null)
                out.add(title.getText().toString());
        }
        return out;
    }

    static View row(DocsListFragment list, String title) {
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = recycler.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(title))
                return recycler.getChildAt(i).findViewById(R.id.relativeDocItem);
        }
        throw new AssertionError("No row " + title);
    }

    /** Pulls the list down, as a finger does, and waits until it has reloaded. */
    static void pull(DocsListFragment list) throws Exception {
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private mListener field, read by reflection
        // to start the refresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) comes first because the wait below ends when the list turns it off
        // again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.waitFor(() -> !swipe.isRefreshing());
    }

    /** Taps a row's menu button and returns the grid of the bottom sheet it opens. */
    static GridView openMenu(DocsListFragment list, String title) {
        row(list, title).findViewById(R.id.image_search_menu).performClick();
        Host.idle();
        // The bottom sheet is the latest dialog; its GridView holds one MenuItem per action.
        return Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
    }

    static List<String> items(GridView sheet) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            out.add(((MenuItem) sheet.getAdapter().getItem(i)).getTitle().toString());
        return out;
    }

    static void choose(GridView sheet, int id) {
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == id) {
                // The item is clicked by position with the menu id as its row id, without a view.
                sheet.performItemClick(null, i, id);
                Host.idle();
                return;
            }
        throw new AssertionError("No sheet item " + id);
    }

    /** The device loses its network: Android reports it disconnected and VK can't be reached. */
    static void networkOff(VkServer server) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // ConnectivityManager now reports a disconnected Wi-Fi network to the app.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The port is read before close() so the proxy settings below can point at it.
        String port = String.valueOf(server.getPort());
        server.close();
        // Requests still go to the stand-in's (now closed) port, so they fail at once.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    /** What a new process starts without: the app's singletons, read again from storage. */
    static void restartProcess() throws Exception {
        // Each static field whose type is the class itself is set to null, so the next getInstance
        // call creates a new instance.
        for (Class<?> type : new Class<?>[]{OpenFileSupporter.class, LocalFilesManager.class})
            for (Field field : type.getDeclaredFields())
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
    }
}
