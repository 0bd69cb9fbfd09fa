/*
 * Shows documents in tabs, one tab per type filter. In search mode it runs two searches side by
 * side: a local one over the user's own documents on a background task, and a paged global one
 * through an API request. updateData starts both searches. Their callbacks fill per-tab id lists
 * and push them into the child pages, which are reached through the adapter's weak references.
 * Found documents live in maps owned by the application, so a global hit the user already owns
 * reuses the existing item. A search is written to history when it is submitted, and written again
 * as each result arrives so the entry carries counts.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.data.MyFilesSearch;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.SearchSuggestionProvider;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.SearchActivity;
import com.lorledex.vkdrive.view.CustomViewPager;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocs;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DocumentsFragment extends MainBaseFragment{
    public static final String DATA_IS_SEARCH = "data_is_search";
    public static final String DATA_TEXT = "data_text";

    /**
     * Page size of one global request; a page shorter than this ends paging.
     */
    public static final int SEARCH_GLOBAL_COUNT = 50;
    /**
     * Cap on how many previews are kept in _searchPreviews for one history entry.
     */
    public static final int SEARCH_HISTORY_PREVIEWS = 3;

    private ViewPagerTitledAdapter _adapter;

    private TabLayout _tabs;
    private CustomViewPager _viewPager;

    private LocalFilesManager _localManager;

    private DocumentManager _documentManager;

    private VKRequest _requestGlobalSearch;

    private boolean _search = false;    //search or not to search, offline search files flag
    private boolean _loading = false;
    /**
     * True when no further global page is expected; each new page receives it through
     * EXTRA_DOCS_GLOBAL_DONE.
     */
    private boolean _searchGlobalDone = true;

    private MyFilesSearch _searchTask;

    private String _searchText;

    /**
     * Both maps are keyed by document id, owned by the application and set in onAttach;
     * _documentsGlobal holds items found only by the global search.
     */
    private SparseArray<DocumentItem> _documents;   //ref
    private SparseArray<DocumentItem> _documentsGlobal;

    /**
     * Keyed by tab index; in the global map, index 0 gathers every result besides the list for its
     * type, and getSearchCountTotal reads index 0 of the local map as its count.
     */
    private SparseArray<ArrayList<Integer>> _searchedDocs;           //searched documents (ids)
    private SparseArray<ArrayList<Integer>> _searchedDocsGlobal;      //global search documents

    private ArrayList<String> _searchPreviews;  //search previews for history (max count in top 3)

    /**
     * Total match count the server reports for the global query, not the number of ids loaded so
     * far.
     */
    private int _countGlobalTotal = 0;

    /** Set when a submitted search is saved in history; each result that arrives saves it again. */
    private boolean _historyOnResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _localManager = LocalFilesManager.getInstance(getContext());

        // The host activity must implement DocumentsControl, or this cast throws
        // ClassCastException.
        _documentManager = ((DocumentsControl)getActivity()).getDocumentManager();
    }

    @Override
    public void updateData(Bundle data) {
        // A search bundle restarts both searches for DATA_TEXT; any other bundle, including null,
        // goes to the visible tab only.
        if(data != null && data.getBoolean(DATA_IS_SEARCH, false)){
            _searchText = data.getString(DATA_TEXT);
            // A new query is not saved in history until saveCurrentSearchInHistory(true) runs for
            // it, so results alone do not record it.
            _historyOnResult = false;

            // Previews of the old query are dropped so the next history entry holds only the ones
            // gathered for this text.
            _searchPreviews.clear();

            _countGlobalTotal = 0;

            // Pages are emptied at once so results of the previous query do not stay on screen
            // while the new ones load.
            for(int i = 0; i < _adapter.getCount(); i++){
                DocsListFragment fragment = _adapter.getFragment(i);
                if(fragment != null){
                    fragment.updateDocsListManual(null);
                    fragment.updateDocsListManualGlobal(true, null, false, 0);
                }
            }

            // Cancelling the running task keeps a late result of the old query from overwriting
            // this one.
            if(_searchTask != null) _searchTask.cancel(true);
            _searchTask = new MyFilesSearch(_documents, new MyFilesSearch.MyFilesSearchListener() {
                @Override
                public void onSearchResult(SparseArray<ArrayList<Integer>> searchedDocs) {
                    // Page titles, getSearchCountTotal and pages built later in getItem all read
                    // _searchedDocs, so it is stored before the pages are refreshed.
                    _searchedDocs = searchedDocs;

                    for(int i = 0; i < _adapter.getCount(); i++){
                        DocsListFragment fragment = _adapter.getFragment(i);
                        if(fragment != null) fragment.updateDocsListManual(_searchedDocs != null ? _searchedDocs.get(i) : null);
                    }

                    // Titles are set again because getPageTitle appends counts taken from
                    // _searchedDocs.
                    for(int i = 0; i < DocsListFragment.FILTER_COUNT; i++){
                        TabLayout.Tab tab = _tabs.getTabAt(i);
                        if(tab != null){
                            tab.setText(_adapter.getPageTitle(i));
                        }
                    }

                    // isAdded keeps the history write, which needs a Context, from running when
                    // the result lands after the fragment is detached.
                    if(_historyOnResult && isAdded()) saveCurrentSearchInHistory(true);
                }
            });

            // The thread pool lets this search run alongside other AsyncTasks instead of queuing
            // behind them on the default serial executor.
            _searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _searchText);

            if(_requestGlobalSearch != null){
                _requestGlobalSearch.cancel();
            }

            // false requests the first page from offset 0 and replaces the previous global
            // results.
            searchGlobal(false);
        }else{
            DocsListFragment fragment = _adapter.getFragment(_viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.updateData(data);
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The application must implement DocumentsStorage; onAttach runs before onCreate, so both
        // maps are set before any search.
        _documents = ((DocumentsStorage)getActivity().getApplication()).getDocuments();
        _documentsGlobal = ((DocumentsStorage)getActivity().getApplication()).getDocumentsGlobalSearch();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args == null) return;

        // _search is copied into each page's EXTRA_SEARCH in getItem and turns on hit counts in
        // getPageTitle.
        _search = args.getBoolean(DocsListFragment.EXTRA_SEARCH);
        if(_search){
            _searchPreviews = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documents, container, false);

        _viewPager = view.findViewById(R.id.viewpager);
        // Swiping between pages is off, so the page changes only through the tabs.
        _viewPager.setScrollEnabled(false);
        setupViewPager(_viewPager);

        _tabs = view.findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's titles, so setupViewPager must run
        // first.
        _tabs.setupWithViewPager(_viewPager);

        _tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                DocsListFragment fragment = _adapter.getFragment(tab.getPosition());
                if (fragment != null) {
                    // A page that was off screen may hold a list that changed meanwhile, so it is
                    // redrawn when its tab is picked.
                    fragment.notifyDataSetChanged();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        return view;
    }

    private void setupViewPager(ViewPager viewPager) {
        String[] subtabsTitles = getContext().getResources().getStringArray(R.array.subtab_titles);

        _adapter = new ViewPagerTitledAdapter(getChildFragmentManager(), subtabsTitles);
        viewPager.setAdapter(_adapter);
    }

    private class ViewPagerTitledAdapter extends FragmentPagerAdapter {
        private final SparseArray<WeakReference<DocsListFragment>> _fragmentList = new SparseArray<>();
        private final String[] _titles;

        public ViewPagerTitledAdapter(FragmentManager fm, String[] titles) {
            super(fm);

            _titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Each new page gets the current search state in its arguments, so a page created
            // after results arrived starts with them.
            Bundle args = new Bundle();

            DocsListFragment fragment = new DocsListFragment();

            args.putInt(DocsListFragment.EXTRA_TYPE, position);
            args.putBoolean(DocsListFragment.EXTRA_SEARCH, _search);
            if(_searchedDocs != null){
                args.putIntegerArrayList(DocsListFragment.EXTRA_DOCS, _searchedDocs.get(position));
            }

            if(_searchedDocsGlobal != null){
                args.putIntegerArrayList(DocsListFragment.EXTRA_DOCS_GLOBAL, _searchedDocsGlobal.get(position));
            }

            args.putBoolean(DocsListFragment.EXTRA_DOCS_GLOBAL_DONE, _searchGlobalDone);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The parent may return a page the FragmentManager already holds without calling
            // getItem, so the reference is recorded here for both cases.
            DocsListFragment frag = (DocsListFragment) super.instantiateItem(container, position);
            _fragmentList.put(position, new WeakReference<>(frag));
            return frag;
        }

        /**
         * Returns null when the page was never instantiated or has been collected; every caller
         * checks for that.
         */
        public DocsListFragment getFragment(int position) {
            final WeakReference<DocsListFragment> wr = _fragmentList.get(position);
            if (wr != null) {
                return wr.get();
            } else {
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // In search mode the local hit count is appended: a tab with 5 hits shows its title, a
            // space and 5, while a count of 0 leaves the bare title.
            if(_search){
                int count = 0;
                if(_searchedDocs != null){
                    count = _searchedDocs.get(position).size();
                }

                StringBuilder title = new StringBuilder(_titles[position]);

                if(count > 0){
                    title.append(' ');
                    title.append(count);
                }

                return title.toString();
            }

            return _titles[position];
        }

        @Override
        public int getCount() {
            // Must match the length of subtab_titles.
            return DocsListFragment.FILTER_COUNT;
        }
    }

    @Override
    public void updateChilds(DocumentItem document) {
        DocsListFragment fragment = _adapter.getFragment(_viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.updateAdapter(document);
        }
    }

    /**
     * Requests one page of global results for _searchText and returns false, without requesting,
     * when the text is empty. With loadMore the request continues after the ids already loaded;
     * otherwise it starts again at offset 0.
     */
    public boolean searchGlobal(final boolean loadMore){
        // A request still running is cancelled so its result cannot mix with the new one.
        if(_loading){
            if(_requestGlobalSearch != null){
                _requestGlobalSearch.cancel();
            }
        }

        // With no text, paging is marked done and each existing page gets an empty global list
        // with a total of 0.
        if(_searchText == null || _searchText.length() <= 0){
            _searchGlobalDone = true;

            for(int i = 0; i < _adapter.getCount(); i++){
                DocsListFragment fragment = _adapter.getFragment(i);
                if(fragment != null) {
                    fragment.updateDocsListManualGlobal(_searchGlobalDone, null, false, 0);
                }
            }

            return false;
        }

        int offset = 0;

        if(loadMore && _searchedDocsGlobal != null){
            // List 0 holds every id loaded so far, so its size is the next offset: after one full
            // page of 50, the next request starts at offset 50.
            offset = _searchedDocsGlobal.get(0).size();
        }

        _loading = true;

        VKRequest request = VKApeDocs.getInstance().searchParametrized(_searchText, SEARCH_GLOBAL_COUNT, offset);
        _requestGlobalSearch = request;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                VKList<VKApeDocument> docList = (VKList<VKApeDocument>) response.parsedModel;

                // getCount is the server's total for the query, which can exceed the number of ids
                // in this page.
                _countGlobalTotal = docList.getCount();

                // The per-tab lists are created once with FILTER_COUNT entries and then reused; a
                // first page clears them, while a further page appends to them.
                if(_searchedDocsGlobal == null){
                    _searchedDocsGlobal = new SparseArray<>();

                    for(int i = 0; i < DocsListFragment.FILTER_COUNT; i++){
                        _searchedDocsGlobal.put(i, new ArrayList<Integer>());
                    }
                }else{
                    if(!loadMore){
                        for(int i = 0; i < DocsListFragment.FILTER_COUNT; i++){
                            _searchedDocsGlobal.get(i).clear();
                        }
                    }
                }

                if(!loadMore){
                    // Global items from the previous query are dropped only when starting over,
                    // because pages already loaded still reference them.
                    _documentsGlobal.clear();
                }

                for(int i = 0; i < docList.size(); i++){
                    VKApeDocument document = docList.get(i);

                    // A hit the user owns keeps its item from _documents; failing that, an item
                    // from an earlier global page is reused, and only an unseen id gets a new item
                    // marked as not the user's.
                    DocumentItem item = _documents.get(document.id);

                    if(item == null) item = _documentsGlobal.get(document.id);

                    if(item == null){
                        item = new DocumentItem(document);

                        item.setMy(false);

                        _documentsGlobal.put(document.id, item);    //nonMy
                    }

                    // The id goes into the list for its type and into list 0, which feeds the
                    // first tab and the paging offset.
                    _searchedDocsGlobal.get(document.type).add(document.id);
                    _searchedDocsGlobal.get(0).add(document.id);
                }

                // Paging ends on an empty or short page: 50 results leave more to fetch, while 37
                // mark the search done.
                _searchGlobalDone = false;
                if(docList.size() <= 0) {
                    _searchGlobalDone = true;
                }else if(docList.size() < SEARCH_GLOBAL_COUNT){
                    _searchGlobalDone = true;
                }

                for(int i = 0; i < _adapter.getCount(); i++){
                    // Tab 0 shows the server total; the other tabs only know how many ids of their
                    // type have been loaded.
                    int countTotal = _countGlobalTotal;     //all types only total count
                    if(i > 0){
                        countTotal = (_searchedDocsGlobal != null ? _searchedDocsGlobal.get(i).size() : 0);
                    }

                    DocsListFragment fragment = _adapter.getFragment(i);
                    if(fragment != null) {
                        fragment.updateDocsListManualGlobal(_searchGlobalDone, _searchedDocsGlobal.get(i), loadMore, countTotal);
                    }
                }

                _loading = false;

                // Once the search has been saved, each arriving page saves it again with the new
                // total.
                if(_historyOnResult && isAdded()) saveCurrentSearchInHistory(true);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);

                // Only the loading flag is reset; the lists and the done flag keep their last
                // values.
                _loading = false;
            }
        });

        return true;
    }

    /**
     * Saves _searchText to local history with the gathered previews, the combined count and the
     * time in Unix seconds. It then records the text as a recent query suggestion and tells a
     * SearchActivity host the search succeeded. Outside search mode, or with empty text, nothing
     * is saved.
     */
    public void saveCurrentSearchInHistory(boolean successful){
        if(!_search){
            return;
        }

        if(_searchText != null && _searchText.length() > 0){
            // The counts are not in yet when a search is submitted.
            if(successful) _historyOnResult = true;
            _localManager.addSearchHistory(_searchText, successful, _searchPreviews, getSearchCountTotal(), System.currentTimeMillis() / 1000L);

            SearchSuggestionProvider.get(getContext()).saveRecentQuery(_searchText, null);

            if(getActivity() instanceof SearchActivity){
                ((SearchActivity) getActivity()).setSearchSuccessful();
            }
        }else{
            return;
        }
    }

    /**
     * Only the first SEARCH_HISTORY_PREVIEWS previews of a query are kept, and calls outside
     * search mode are ignored because the list is null there.
     */
    public void onPreview(String preview){
        if(_searchPreviews != null){
            if(_searchPreviews.size() < SEARCH_HISTORY_PREVIEWS){
                _searchPreviews.add(preview);
            }
        }
    }

    /**
     * Local hits from list 0 plus the server's global total, for example 4 local and 120 global
     * give 124; the result is 0 outside search mode.
     */
    public int getSearchCountTotal(){
        int countTotal = 0;

        if(_search){
            if(_searchedDocs != null){
                countTotal = _searchedDocs.get(0).size();
            }

            countTotal += _countGlobalTotal;
        }

        return countTotal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isFab() {
        return true;
    }
}
