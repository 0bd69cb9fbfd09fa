/*
 * Tests two account rules on the Robolectric application: how AccountTaskLoader counts documents
 * per type, and how OpenFileSupporter decides whether opening a document downloads it. doc builds
 * a DocumentItem from a bare VKApeDocument with only id, type, extension and the mine flag set.
 */
package com.lorledex.vkdrive;

import android.content.Context;
import android.util.SparseArray;

import com.lorledex.vkdrive.data.AccountTaskLoader;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.OpenFileSupporter;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountRulesTest extends VkTestBase {

    @Test
    public void accountCountsOwnDocumentsOnlineAndAllOfflineWithUntypedAsOther() {
        Context app = RuntimeEnvironment.getApplication();
        SparseArray<DocumentItem> documents = ((DocumentsStorage) app).getDocuments();
        documents.put(1, doc(1, 1, "txt", true));
        documents.put(2, doc(2, 3, "gif", true));
        documents.put(3, doc(3, 0, "bin", true));
        documents.put(4, doc(4, 8, "dat", true));
        // With false only the four documents marked mine are counted, total 4; with true the jpg
        // of another owner joins slot 3 (type 4), total 5. Type 0 (bin) and type 8 (dat) make slot
        // 7 read 2.
        documents.put(5, doc(5, 4, "jpg", false));
        // Slots 0-7 are the types 1-8 (type 0 joins 8 in slot 7), slot 8 the total.
        assertEquals("{0=1, 1=0, 2=1, 3=0, 4=0, 5=0, 6=0, 7=2, 8=4}",
                new AccountTaskLoader(app, documents, false).loadInBackground().docsCount.toString());
        assertEquals("{0=1, 1=0, 2=1, 3=1, 4=0, 5=0, 6=0, 7=2, 8=5}",
                new AccountTaskLoader(app, documents, true).loadInBackground().docsCount.toString());
    }

    @Test
    public void downloadOnOpenOptOutsByFileAndByType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OpenFileSupporter supporter = OpenFileSupporter.getInstance(app);
        DocumentItem notes = doc(501, 1, "txt", true), list = doc(502, 1, "txt", true);
        DocumentItem photo = doc(504, 4, "jpg", true), paper = doc(508, 1, "pdf", true);
        // Only files with an in-app viewer download on open.
        assertTrue(supporter.canDownloadOnOpen(notes));
        // The pdf has type 1 like the txt files, so type 1 alone does not allow a download on
        // open.
        assertFalse(supporter.canDownloadOnOpen(paper));
        assertTrue(supporter.canDownloadFile(notes));

        // A file opt-out covers that document only; a type opt-out every document of the type.
        supporter.toggleIgnoreFile(notes, app);
        assertFalse(supporter.canDownloadOnOpen(notes));
        assertFalse(supporter.canDownloadFile(notes));
        assertTrue(supporter.canDownloadOnOpen(list));
        // The type opt-out taken from list also covers notes, which shares type 1, while photo of
        // type 4 is untouched.
        supporter.toggleIgnoreType(list, app);
        assertFalse(supporter.canDownloadOnOpen(list));
        assertTrue(supporter.canDownloadOnOpen(photo));

        // Toggling again lifts an opt-out, and a new instance reads back what was stored.
        supporter.toggleIgnoreFile(notes, app);
        assertFalse(supporter.isIgnoreFile(notes));
        // Clearing the singletons makes getInstance build a new OpenFileSupporter that reads the
        // opt-outs from storage.
        BrowseJobsTest.restartProcess();
        OpenFileSupporter restarted = OpenFileSupporter.getInstance(app);
        assertFalse(restarted.isIgnoreFile(notes));
        assertTrue(restarted.isIgnoreType(notes));
        assertTrue(restarted.isIgnoreType(list));
        assertFalse(restarted.isIgnoreType(photo));
    }

    private static DocumentItem doc(int id, int type, String ext, boolean mine) {
        VKApeDocument doc = new VKApeDocument();
        doc.id = id;
        doc.type = type;
        doc.ext = ext;
        DocumentItem item = new DocumentItem(doc);
        // setMy marks whether the document counts as the user's own, which the counting test
        // splits on.
        item.setMy(mine);
        return item;
    }
}
