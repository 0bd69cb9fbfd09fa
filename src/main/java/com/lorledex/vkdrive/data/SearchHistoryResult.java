/*
 * Holds one saved search: the query, how many results it found, its date as a Unix time, whether
 * it completed, and preview file names added after construction.
 */
package com.lorledex.vkdrive.data;

import java.util.ArrayList;

public class SearchHistoryResult {

    private String _query;
    private ArrayList<String> _previews;
    private int _count;
    private long _date;
    private boolean _completed = true;

    public SearchHistoryResult(String query, int count, long date, boolean completed) {
        _query = query;
        _previews = new ArrayList<>();
        _count = count;
        _date = date;
        _completed = completed;
    }

    public String getSearchQuery() {
        return _query;
    }

    public ArrayList<String> getPreviewsFilenames() {
        return _previews;
    }

    /**
     * Previews start empty and grow only through this method; the getter returns this same live
     * list.
     */
    public void addPreview(String preview) {
        _previews.add(preview);
    }

    public int getCount() {
        return _count;
    }

    public long getDateUnix() {
        return _date;
    }

    public boolean isCompleted() {
        return _completed;
    }
}
