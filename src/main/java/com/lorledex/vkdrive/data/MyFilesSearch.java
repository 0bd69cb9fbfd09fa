/*
 * Searches the user's own documents by title off the main thread and reports the matches to a
 * listener. Results map each filter index to a list of document ids: index 0 collects every match,
 * and each other index collects matches of that document type. The listener gets null when the
 * query or the document map is empty, or when the task is cancelled.
 */
package com.lorledex.vkdrive.data;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.lorledex.vkdrive.ui.fragments.DocsListFragment;

import java.util.ArrayList;

public class MyFilesSearch extends AsyncTask<String, Void, SparseArray<ArrayList<Integer>>> {

    private MyFilesSearchListener _listener;
    private SparseArray<DocumentItem> _documents;
    private ArrayList<String> _previews = new ArrayList<>(3);

    public MyFilesSearch(SparseArray<DocumentItem> documents, MyFilesSearchListener listener) {
        _documents = documents;
        _listener = listener;
    }

    @Override
    protected SparseArray<ArrayList<Integer>> doInBackground(String... params) {

        SparseArray<DocumentItem> docs = _documents;
        // Matching is case-insensitive because both the query and each title are lowercased before
        // contains().
        String query = params[0].toLowerCase();

        if (query == null || query.length() == 0 || docs == null || docs.size() == 0)
            return null;

        SparseArray<ArrayList<Integer>> results = new SparseArray<>();
        for (int i = 0; i < DocsListFragment.FILTER_COUNT; i++) {
            ArrayList<Integer> arr = new ArrayList<>();
            results.put(i, arr);
        }

        for (int i = 0; i < docs.size(); i++) {
            // This is checked for each item so that cancel() stops the scan early; AsyncTask then
            // calls onCancelled instead of onPostExecute.
            if (isCancelled())
                break;
            DocumentItem doc = docs.valueAt(i);
            if (!doc.isMy() || !doc.getDoc().title.toLowerCase().contains(query))
                continue;
            // Each match is added twice, once under its type and once under 0. For example, a
            // matching type 2 document lands in lists 2 and 0.
            results.get(doc.getDoc().type).add(doc.getDoc().id);
            results.get(0).add(doc.getDoc().id);

            String preview = doc.getDoc().photo_100;
            if (_previews.size() < 3 && preview != null && preview.length() > 0)
                _previews.add(preview);
        }

        return results;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(SparseArray<ArrayList<Integer>> results) {
        super.onPostExecute(results);
        if (results != null)
            _listener.onSearchResult(results);
        else
            _listener.onSearchResult(null);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        _listener.onSearchResult(null);
    }

    public interface MyFilesSearchListener {
        void onSearchResult(SparseArray<ArrayList<Integer>> results);
    }
}
