/*
 * Exercises the search screen and the search and share history pages of MainActivity against the
 * server's data. Search tests open SearchActivity from the intent MainActivity started, keep
 * MainActivity paused meanwhile, then hand the result back and resume it. History tests seed
 * LocalFilesManager directly, then read back both the shown texts and the stored entries. Shown
 * texts are filtered through matching, which runs frames first, and rows are reached through their
 * text views' parents.
 */
package com.lorledex.vkdrive;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.SearchActivity;
import com.lorledex.vkdrive.ui.fragments.SearchFragment;
import com.lorledex.vkdrive.ui.fragments.ShareFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.vk.Host;

import static com.lorledex.vkdrive.ShareJobsTest.byText;
import static com.lorledex.vkdrive.ShareJobsTest.frames;
import static com.lorledex.vkdrive.ShareJobsTest.popup;
import static com.lorledex.vkdrive.ShareJobsTest.rowOf;
import static com.lorledex.vkdrive.ShareJobsTest.sheet;
import static com.lorledex.vkdrive.ShareJobsTest.tap;
import static com.lorledex.vkdrive.ShareRulesTest.doc;
import static com.lorledex.vkdrive.ShareRulesTest.docs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchJobsTest extends VkTestBase {
    /** Destinations and document titles of the share history. */
    private static final String SHARES = "[A-Z][a-z]+ [A-Z][a-z]+|[A-Za-z ]+\\.(txt|png)";

    @Test
    public void searchListsOwnMatchesPerTypeAndPagesGlobalResults() throws Exception {
        ActivityController<MainActivity> main = startSignedIn();
        // Found only on VK: the documents page was loaded before these came.
        Map<String, String> p = new HashMap<>();
        // Each upload follows the API's steps: get an upload URL, upload under its hash, then save
        // the returned file value.
        p.put("access_token", server.issueToken());
        for (int i = 1; i <= 55; i++) {
            String url = server.data().call("docs.getUploadServer", p).getJSONObject("response").getString("upload_url");
            // %02d pads to two digits, giving Billing 01.txt to Billing 55.txt, each containing
            // "in".
            String title = String.format("Billing %02d.txt", i);
            // The greedy pattern keeps only what follows the last hash= in the URL, and the title
            // doubles as the file's bytes.
            p.put("file", server.data().upload(url.replaceAll(".*hash=", ""), title, title.getBytes("UTF-8")).getString("file"));
            server.data().call("docs.save", p);
        }
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(0).select();
        Host.idle();
        main.get().findViewById(R.id.card_search).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // MainActivity is paused while the search screen runs, as it would be behind it.
        main.pause();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        final View screen = search.getWindow().getDecorView();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("in", true);
        // Own matches: Shopping list.txt, Meeting notes.txt (text) and Dancing.gif.
        Host.waitFor(() -> texts(screen).containsAll(Arrays.asList("All 3", "Text 2", "GIF 1", "My documents: 3")));
        // The header's grandparent is the result list itself.
        final RecyclerView all = (RecyclerView) byText(screen, "My documents: 3").getParent().getParent();
        // 58 = the 3 own matches plus the 55 uploaded titles.
        Host.waitFor(() -> scrollTo(all, 6).contains("Found on VK: 58"));
        // The first page holds 50 of the 58; scrolling to the end loads the rest.
        Host.waitFor(() -> scrollTo(all, all.getAdapter().getItemCount() - 1).contains("Billing 01.txt"));

        // Hands the search's result back to MainActivity, which records the query as a history
        // entry.
        Host.deliverResult(search, main.get(), started);
        main.resume();
        frames();
        // The entry counts what the search found: 3 own documents and 58 on VK.
        assertEquals(true, texts(main.get().findViewById(R.id.recycler_search_history)).containsAll(Arrays.asList("in", "61 documents")));
    }

    @Test
    public void searchTurnedFindsAndSharedDocumentDownloadsOnceStorageIsGranted() throws Exception {
        startSignedIn();
        // Storage access is denied for the whole application, so the first download offer can only
        // ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Turned before the query is typed, the screen still searches.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("query", ""))
                .setup().recreate().get();
        final View screen = search.getWindow().getDecorView();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("notes", true);
        Host.waitFor(() -> texts(screen).contains("Meeting notes.txt"));
        // Shared to other apps before it is downloaded: the first download offer only asks for
        // storage access; once it is granted, the next offer downloads.
        for (int i = 0; i < 2; i++) {
            DocumentJobsTest.row(search, "Meeting notes.txt").performLongClick();
            Host.idle();
            // The long click selects the row, and the contextual bar's share action opens the
            // destination sheet.
            Host.find(Host.find(screen, ActionBarContextView.class), ActionMenuView.class).getMenu().performIdentifierAction(R.id.pick_share, 0);
            tap(sheet(), "Other apps");
            byText(screen, "Download").performClick();
            Host.grantStorage();
        }
        // Done once the local files manager knows a path for document 502.
        Host.waitFor(() -> LocalFilesManager.getInstance(search).getFilePath(502) != null);
    }

    @Test
    public void historyEntriesReRunDeleteAndClearWithUndo() throws Exception {
        LocalFilesManager local = LocalFilesManager.getInstance(RuntimeEnvironment.getApplication());
        // Both entries are stored before sign-in; notes is added second.
        for (String query : new String[]{"song", "notes"})
            local.addSearchHistory(query, true, new ArrayList<String>(), 1, 1699000000);
        ActivityController<MainActivity> main = startSignedIn();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(0).select();
        frames();
        View page = pageOf(main.get(), SearchFragment.class), list = page.findViewById(R.id.recycler_search_history);
        // The lower-case texts are the queries, newest first.
        assertEquals(Arrays.asList("notes", "song"), matching(list, "[a-z]+"));

        // Tapping the entry's back area starts a search screen that runs its query again.
        rowOf(page, "notes", R.id.search_history_back).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause();
        // Built from the started intent, the screen runs the stored query without any typing.
        final View screen = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get().getWindow().getDecorView();
        Host.waitFor(() -> texts(screen).containsAll(Arrays.asList("notes", "Meeting notes.txt")));
        main.resume();

        rowOf(page, "song", R.id.search_history_back).performLongClick();
        // Deleting from the sheet removes the entry from both the list and storage.
        tap(sheet(), "Delete");
        assertEquals(Arrays.asList("notes"), matching(list, "[a-z]+"));
        assertEquals(1, local.getSearchHistory().size());

        page.findViewById(R.id.image_search_menu).performClick();
        tap(popup(), "Clear history");
        frames();
        assertEquals(true, texts(page).contains("Your searches will show up here"));
        // Undo brings the entry back; storage was never cleared.
        byText(main.get().getWindow().getDecorView(), "Undo").performClick();
        assertEquals(Arrays.asList("notes"), matching(list, "[a-z]+"));
        // Without undo the history goes once the snackbar's time is up.
        page.findViewById(R.id.image_search_menu).performClick();
        tap(popup(), "Clear history");
        // The clear is not stored yet; 4 s of looper time let the snackbar end, and only then is
        // storage emptied.
        assertEquals(1, local.getSearchHistory().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, local.getSearchHistory().size());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void shareHistoryShowsNamesFiltersRemovesAndClears() throws Exception {
        // Registers an app so the page can read its label from the package manager.
        ShareJobsTest.installApp("org.example.notes", "Note Pad");
        LocalFilesManager local = LocalFilesManager.getInstance(RuntimeEnvironment.getApplication());
        // Two entries with times 1000 and 2000; the later one, the app, is listed first.
        local.addShareHistory(0, "1002", "Boris", docs(doc(1001, 501, "Shopping list.txt", 1)), 1000);
        local.addShareHistory(1, "org.example.notes", "Old Notes", docs(doc(1001, 503, "Sunset.png", 4)), 2000);
        MainActivity main = startSignedIn().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        final View page = pageOf(main, ShareFragment.class);
        // Friends' names come from VK, the app's from the package manager.
        Host.waitFor(() -> matching(page, SHARES).equals(Arrays.asList("Note Pad", "Sunset.png", "Boris Ivanov", "Shopping list.txt")));
        // A new share moves every row down by one when the page shows again.
        local.addShareHistory(0, "1003", "Vera", docs(doc(1002, 601, "Recipe.txt", 1)), 3000);
        tabs.getTabAt(0).select();
        // Switching away and back reloads the page from storage.
        tabs.getTabAt(2).select();
        final List<String> full = Arrays.asList("Vera Smirnova", "Recipe.txt", "Note Pad", "Sunset.png", "Boris Ivanov", "Shopping list.txt");
        Host.waitFor(() -> matching(page, SHARES).equals(full));
        TextView notice = main.findViewById(R.id.rounded_notification);
        // Tapping a destination's picture limits the list to that destination and shows the
        // notice.
        shareRow(page, "Vera Smirnova").findViewById(R.id.imageView_destination).performClick();
        assertEquals(Arrays.asList("Vera Smirnova", "Recipe.txt"), matching(page, SHARES));
        assertEquals("Filtered · tap to show all", notice.isShown() ? notice.getText().toString() : null);
        // Tapping the notice clears the filter and hides the notice.
        notice.performClick();
        frames();
        assertEquals(false, notice.isShown());
        assertEquals(full, matching(page, SHARES));

        shareRow(page, "Note Pad").findViewById(R.id.imageView_menu).performClick();
        // Removes the app's entries from storage too, as the lookup by package confirms.
        tap(popup(), "Remove from history");
        assertEquals(Arrays.asList("Vera Smirnova", "Recipe.txt", "Boris Ivanov", "Shopping list.txt"), matching(page, SHARES));
        assertEquals(0, local.getShareHistory("org.example.notes").size());
        // A filter stays when the page shows again, reloaded with a new share to Vera.
        shareRow(page, "Vera Smirnova").findViewById(R.id.imageView_destination).performClick();
        // A new entry at time 4000 is added while the filter is on; after the reload the filter
        // still holds, with the newest entry first.
        local.addShareHistory(0, "1003", "Vera", docs(doc(1001, 502, "Meeting notes.txt", 1)), 4000);
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        Host.waitFor(() -> matching(page, SHARES).equals(Arrays.asList("Vera Smirnova", "Meeting notes.txt", "Vera Smirnova", "Recipe.txt")));
        assertEquals(true, notice.isShown());
        // An entry removed while filtered stays gone once the filter is cleared.
        shareRow(page, "Vera Smirnova").findViewById(R.id.imageView_menu).performClick();
        // The newest entry is the one removed, since only the older title remains once the filter
        // is cleared.
        tap(popup(), "Remove from history");
        notice.performClick();
        assertEquals(Arrays.asList("Vera Smirnova", "Recipe.txt", "Boris Ivanov", "Shopping list.txt"), matching(page, SHARES));

        shareRow(page, "Boris Ivanov").findViewById(R.id.imageView_menu).performClick();
        // Clearing from a row's menu empties both the page and storage.
        tap(popup(), "Clear history");
        frames();
        assertEquals(true, texts(page).contains("Documents you send will show up here"));
        assertEquals(0, local.getShareHistory().size());
    }

    /** The share-history row showing this destination. */
    private static View shareRow(View page, String destination) {
        // The destination's text sits two levels below the row view.
        return (View) byText(page, destination).getParent().getParent();
    }

    /** The shown texts under the view that match the pattern, in order. */
    private static List<String> matching(View view, String pattern) {
        // Runs frames first, so the texts reflect the latest changes.
        frames();
        List<String> out = new ArrayList<>();
        for (String text : texts(view))
            if (text.matches(pattern))
                out.add(text);
        return out;
    }

    /** The view of MainActivity's page of this class. */
    private static View pageOf(MainActivity main, Class<?> type) {
        // Fails instead of returning null when no attached fragment has the type.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError("No page " + type);
    }

    /** The texts shown once the list is scrolled to this position. */
    private static List<String> scrollTo(RecyclerView list, int position) {
        // Frames run after the scroll so the new rows, and any page load the scroll starts, show
        // before the texts are read.
        list.scrollToPosition(position);
        frames();
        return texts(list);
    }
}
