/*
 * Checks storage and matching rules without any screen: LocalFilesManager's share history and
 * search history, and MyFilesSearch's split of the user's own titles into type buckets. Documents
 * are built with doc() and docs(). search() runs MyFilesSearch and blocks until its one callback
 * result arrives.
 */
package com.lorledex.vkdrive;

import android.util.SparseArray;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.data.MyFilesSearch;
import com.lorledex.vkdrive.data.SearchHistoryResult;
import com.lorledex.vkdrive.data.ShareItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.vk.Host;

import static org.junit.Assert.assertEquals;

public class ShareRulesTest extends VkTestBase {

    @Test
    public void shareHistoryMergesSameShareFiltersByDestinationNewestFirst() {
        LocalFilesManager local = LocalFilesManager.getInstance(RuntimeEnvironment.getApplication());
        // The arguments are share type, destination id, destination title, documents and date;
        // this one is type 0 to Boris at date 100.
        local.addShareHistory(0, "1002", "Boris", docs(doc(1002, 601, "Recipe.txt", 1)), 100);
        // Same type, destination and date: one share with both documents.
        local.addShareHistory(0, "1002", "Boris", docs(doc(1001, 501, "Shopping list.txt", 1)), 100);
        // Type 1 to the same destination at the same date is kept as a separate share.
        local.addShareHistory(1, "1002", "App", docs(doc(1001, 502, "Meeting notes.txt", 1)), 100);
        // Added last with the oldest date, yet listed first; a group's document has a negative owner.
        local.addShareHistory(0, "1003", "Vera", docs(doc(-5, 12, "Group file.pdf", 1)), 50);

        List<ShareItem> all = local.getShareHistory();
        // Shares come back in reverse order of creation: Boris's was created first and is last,
        // even though its date 100 is newer than Vera's 50.
        assertEquals(Arrays.asList("Vera", "App", "Boris"), titles(all));
        ShareItem boris = all.get(2);
        assertEquals(new HashSet<>(Arrays.asList(601, 501)), new HashSet<>(boris.getDocsIds()));
        // getDocsInfos() runs parallel to getDocsIds(), so the recipe's info is found at the index
        // of its id.
        ShareItem.DocShortInfo recipe = boris.getDocsInfos().get(boris.getDocsIds().indexOf(601));
        // The owner id is kept as a string, and ext and size come from doc(), which gives every
        // document size 10.
        assertEquals(Arrays.asList("1002", "Recipe.txt", "txt", 10L), Arrays.asList(recipe.ownerId, recipe.title, recipe.ext, recipe.size));
        ShareItem.DocShortInfo group = all.get(0).getDocsInfos().get(0);
        assertEquals(Arrays.asList("-5", 12), Arrays.asList(group.ownerId, group.docId));
        // Filtering by destination "1002" returns both Boris's share and the App share.
        assertEquals(Arrays.asList("App", "Boris"), titles(local.getShareHistory("1002")));
        // The destination must match in full, so "100" finds nothing.
        assertEquals(0, local.getShareHistory("100").size());

        // A removed share takes its documents along; the same share again starts empty.
        local.removeShareHistory(boris.getId());
        local.addShareHistory(0, "1002", "Boris", docs(doc(1001, 503, "Sunset.png", 4)), 100);
        // Only 503 comes back, so 601 and 501 were removed together with the share.
        assertEquals(Arrays.asList(503), local.getShareHistory("1002").get(0).getDocsIds());
        // A share with no documents is read back with none.
        local.addShareHistory(0, "1004", "Dmitry", new ArrayList<VKApeDocument>(), 200);
        assertEquals(0, local.getShareHistory("1004").get(0).getDocsIds().size());
    }

    @Test
    public void searchHistoryKeepsOneEntryPerQueryLastSavedFirst() {
        LocalFilesManager local = LocalFilesManager.getInstance(RuntimeEnvironment.getApplication());
        // The arguments are query, completed flag, preview filenames, count and date; the null
        // preview is dropped when it is read back.
        local.addSearchHistory("cat", true, new ArrayList<>(Arrays.asList("p1", null, "p2")), 2, 1000);
        assertEquals(Arrays.asList("p1", "p2"), local.getSearchHistory().get(0).getPreviewsFilenames());
        local.addSearchHistory("song", false, new ArrayList<String>(), 1, 2000);
        // Saving a query again replaces it and its previews, and puts it first whatever its date.
        local.addSearchHistory("cat", true, new ArrayList<>(Arrays.asList("p3")), 5, 500);

        List<SearchHistoryResult> history = local.getSearchHistory();
        assertEquals(2, history.size());
        SearchHistoryResult cat = history.get(0), song = history.get(1);
        // The second save replaced the count, the date (500, read back as a long) and the previews
        // of "cat".
        assertEquals(Arrays.asList("cat", 5, 500L, true, Arrays.asList("p3")),
                Arrays.asList(cat.getSearchQuery(), cat.getCount(), cat.getDateUnix(), cat.isCompleted(), cat.getPreviewsFilenames()));
        assertEquals(Arrays.asList("song", false), Arrays.asList(song.getSearchQuery(), song.isCompleted()));
        // Removing a query removes its previews too.
        local.removeSearchHistory("cat");
        local.addSearchHistory("cat", true, new ArrayList<String>(), 0, 3000);
        // An empty preview list after the re-add shows "p3" left with the removed query.
        assertEquals(0, local.getSearchHistory().get(0).getPreviewsFilenames().size());
    }

    @Test
    public void myFilesSearchMatchesOwnTitlesIgnoringCaseIntoTypeBuckets() throws Exception {
        SparseArray<DocumentItem> docs = new SparseArray<>();
        VKApeDocument[] all = {doc(1001, 1, "Shopping List.TXT", 1), doc(1001, 2, "Cat.jpg", 4),
                doc(1001, 3, "Catalog.pdf", 1), doc(1001, 4, "Concatenate.gif", 3), doc(1002, 5, "Cat food.txt", 1)};
        for (VKApeDocument doc : all) {
            docs.put(doc.id, new DocumentItem(doc));
            // Only documents of owner 1001 are marked as the user's own, so "Cat food.txt" of 1002
            // is left out.
            docs.get(doc.id).setMy(doc.owner_id == 1001);
        }

        // "CAT" matches lowercase titles, so case is ignored.
        SparseArray<ArrayList<Integer>> found = search(docs, "CAT");
        // Nine buckets come back even though only types 1, 3 and 4 occur here.
        assertEquals(9, found.size());
        // Bucket 0 holds every match in id order (2, 3, 4). Bucket k holds the matches of type k:
        // Catalog (type 1) in 1, Concatenate (type 3) in 3, Cat.jpg (type 4) in 4, and bucket 2 is
        // empty. Shopping List has no "cat" in it.
        assertEquals(Arrays.asList(Arrays.asList(2, 3, 4), Arrays.asList(3), Arrays.asList(), Arrays.asList(4), Arrays.asList(2)),
                Arrays.asList(found.get(0), found.get(1), found.get(2), found.get(3), found.get(4)));
        // The query is matched inside the whole title, extension included, so "list.t" matches
        // across the dot.
        assertEquals(Arrays.asList(1), search(docs, "list.t").get(0));
        // No match still gives the buckets, with an empty bucket 0, while an empty query or no
        // documents give null.
        assertEquals(0, search(docs, "cats").get(0).size());
        assertEquals(null, search(docs, ""));
        assertEquals(null, search(new SparseArray<DocumentItem>(), "cat"));
    }

    private static SparseArray<ArrayList<Integer>> search(SparseArray<DocumentItem> docs, String query) throws Exception {
        final List<SparseArray<ArrayList<Integer>>> out = new ArrayList<>();
        // execute() runs the search in the background, and the callback adds the result to out.
        new MyFilesSearch(docs, out::add).execute(query);
        Host.waitFor(() -> out.size() == 1);
        return out.get(0);
    }

    static VKApeDocument doc(int owner, int id, String title, int type) {
        VKApeDocument doc = new VKApeDocument();
        doc.owner_id = owner;
        doc.id = id;
        doc.title = title;
        // The extension is everything after the last dot; a title with no dot gives lastIndexOf
        // -1, so ext is the whole title.
        doc.ext = title.substring(title.lastIndexOf('.') + 1);
        doc.type = type;
        doc.size = 10;
        return doc;
    }

    static ArrayList<VKApeDocument> docs(VKApeDocument doc) {
        return new ArrayList<>(Arrays.asList(doc));
    }

    private static List<String> titles(List<ShareItem> shares) {
        List<String> out = new ArrayList<>();
        for (ShareItem share : shares)
            out.add(share.getDestinationTitle());
        return out;
    }
}
