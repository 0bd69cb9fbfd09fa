/*
 * Checks two rules beneath the screens: how FileDownloader.getFilePath turns a document into a
 * local file, and how DocumentManager holds, commits and undoes deletes made in a row. The first
 * test calls getFilePath directly on items built by item. The second drives the manager of a
 * signed-in activity and watches the storage's pending deletes alongside the server.
 */
package com.lorledex.vkdrive;

import android.os.Environment;
import android.util.SparseArray;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.vk.Host;
import stubs.vk.VkData;

import static com.lorledex.vkdrive.DocumentJobsTest.passUndoDelay;
import static com.lorledex.vkdrive.DocumentJobsTest.row;
import static com.lorledex.vkdrive.DocumentJobsTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DocumentRulesTest extends VkTestBase {

    @Test
    public void downloadFileNames() throws Exception {
        StringBuilder out = new StringBuilder();
        // Both kinds of slash become underscores, and the name is title, underscore, id, dot,
        // extension under /vkDrive; the path goes into out and the returned file already exists.
        File file = FileDownloader.getFilePath(item(9, "Q1/Q2\\plan.pdf", "pdf"), out);
        assertEquals("/vkDrive/Q1_Q2_plan.pdf_9.pdf", out.toString());
        assertEquals(new File(Environment.getExternalStorageDirectory(), out.toString()), file);
        assertTrue(file.exists());
        // The same document gets its file again as it is; another of the same title gets its own.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Three bytes were written, and the same id returns the same file with its length still 3,
        // so the call does not empty an existing file.
        assertEquals(file, FileDownloader.getFilePath(item(9, "Q1/Q2\\plan.pdf", "pdf"), new StringBuilder()));
        assertEquals(3, file.length());
        assertEquals("Q1_Q2_plan.pdf_10.pdf", FileDownloader.getFilePath(item(10, "Q1/Q2\\plan.pdf", "pdf"), new StringBuilder()).getName());
        // The extension is cleaned too; a name the file system refuses falls back to the id.
        char[] longTitle = new char[300];
        Arrays.fill(longTitle, 'a');
        out.setLength(0);
        // A 300-character title gives a name too long to create, so the file is named from the id
        // plus the cleaned extension, which gives 11.tar_gz.
        assertTrue(FileDownloader.getFilePath(item(11, new String(longTitle), "tar/gz"), out).exists());
        assertEquals("/vkDrive/11.tar_gz", out.toString());
    }

    @Test
    public void deletesInARowAndUndoOfTheLatest() throws Exception {
        final MainActivity main = startSignedIn().get();
        DocumentsStorage storage = (DocumentsStorage) main.getApplication();
        // The pending map is held by reference, so the later assertions see each delete and undo
        // change it.
        SparseArray<DocumentItem> pending = storage.getDeleted();
        DocumentItem shopping = storage.getDocuments().get(501);
        DocumentItem notes = storage.getDocuments().get(502);
        DocumentItem zip = storage.getDocuments().get(506);
        DocumentManager manager = main.getDocumentManager();

        // The item is marked deleted and leaves the documents at once, while the server still
        // holds it.
        manager.deleteDocument(new ArrayList<>(Arrays.asList(shopping)));
        assertEquals(1, pending.size());
        assertSame(shopping, pending.get(501));
        assertTrue(shopping.isDeleted());
        assertNull(storage.getDocuments().get(501));

        // A second delete sends the pending one to the server at once and holds only its own items.
        manager.deleteDocument(new ArrayList<>(Arrays.asList(notes, zip)));
        // 2 = the notes and the zip; 501 has left the map because it was sent to the server.
        assertEquals(2, pending.size());
        assertNull(pending.get(501));
        Host.waitFor(() -> doc(501) == null);
        assertNotNull(doc(502));

        // Its undo brings back both of its documents, not the one already sent.
        snackbar(main, "2 documents deleted").getActionView().performClick();
        assertEquals(0, pending.size());
        assertFalse(notes.isDeleted());
        assertFalse(zip.isDeleted());
        passUndoDelay();
        Host.waitFor(() -> row(main, "Meeting notes.txt") != null && row(main, "Project files.zip") != null);
        assertNotNull(doc(502));
        assertNotNull(doc(506));
        // The first document was already committed, so undoing the second delete does not bring it
        // back.
        assertNull(row(main, "Shopping list.txt"));
    }

    private static DocumentItem item(int id, String title, String ext) {
        // Only id, title and extension are set on the document before it is wrapped.
        VKApeDocument doc = new VKApeDocument();
        doc.id = id;
        doc.title = title;
        doc.ext = ext;
        return new DocumentItem(doc);
    }

    private VkData.Doc doc(int id) {
        for (VkData.Doc d : server.data().documentsOf(1001))
            if (d.id == id)
                return d;
        return null;
    }
}
