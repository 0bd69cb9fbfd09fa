/*
 * Shows the user's documents in a swipe-to-refresh list, in either a browse mode or a search mode
 * chosen by the arguments. In browse mode, update starts a LoadDataTaskAsync that lists local
 * files when offline or runs the VK docs request otherwise, stores each document in the
 * application-wide SparseArray keyed by id, and fills the adapter, with change notices sent
 * through onProgressUpdate. In search mode the host pushes id lists through updateDocsListManual
 * and updateDocsListManualGlobal, and update copies them into "my" and "global" sections of a
 * SearchAdapter, asking the host for more global results when the list reaches its end. onAttach
 * must run before onCreateView, which needs the host's controller and managers.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter;
import com.lorledex.vkdrive.ui.adapter.SearchAdapter;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocs;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.tonicartos.superslim.LayoutManager;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;

/**
 * Needs a host activity that implements DocumentsControl and
 * DocsListAdapter.DocumentShareListener, and an application that implements DocumentsStorage; the
 * casts in onAttach and onCreateView throw ClassCastException otherwise.
 */
public class DocsListFragment extends MainBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public final static int FILTER_COUNT = 9;

    public static final String EXTRA_RELOAD = "extra_reload";
    public static final String EXTRA_TYPE = "extra_extension";
    public static final String EXTRA_DOCS = "extra_docs";
    public static final String EXTRA_DOCS_GLOBAL = "extra_docs_global";
    public static final String EXTRA_DOCS_GLOBAL_DONE = "extra_docs_global_done";
    public static final String EXTRA_SEARCH = "extra_search";

    private DocsListAdapter _adapterFiles;
    private RecyclerView _recyclerView;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private LinearLayoutManager _layoutManager;

    // documents storage
    private SparseArray<DocumentItem> _documents;
    /**
     * Active downloads from the application storage; those with negative ids are added as
     * temporary rows after each online load.
     */
    private SparseArray<FileDownloader> _downloads;
    /**
     * Ids of the user's own documents that match the search, set from arguments or
     * updateDocsListManual; null means none.
     */
    private ArrayList<Integer> _searchedDocs;
    /**
     * Ids of global search results in arrival order; null means none.
     */
    private ArrayList<Integer> _searchedDocsGlobal;

    // classes
    private DocumentsControl _docsControl;
    private DocumentManager _docsManager;
    private LocalFilesManager _localManager;

    /**
     * Document type filter passed to the local and VK requests; in search mode, 0 makes the
     * adapter total come from _countGlobal.
     */
    private int _filter = 0;
    private boolean _search = false;
    /**
     * Number of documents returned by the latest load.
     */
    private int _countCurrent = 0;
    /**
     * Size of the global id list at the last updateDocsListManualGlobal call; update(true) appends
     * only ids at or beyond this index.
     */
    private int _countGlobalPrevious = 0;
    /**
     * Total number of global results reported by the host, used as the adapter total when the
     * filter is 0.
     */
    private int _countGlobal = 0;
    private boolean _searchGlobalDone = false;
    /**
     * Offline state last read from the host; updateData compares it with the current state to
     * detect a switch.
     */
    private boolean _isOffline = false;

    /**
     * Latest load task, replaced and cancelled each time update starts another.
     */
    private LoadDataTaskAsync _loadTaskAsync;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both stores belong to the application, so documents loaded here are shared with anything
        // else that reads the same storage.
        _documents = ((DocumentsStorage) getActivity().getApplication()).getDocuments();
        _downloads = ((DocumentsStorage) getActivity().getApplication()).getDownloads();
        _docsControl = (DocumentsControl) getActivity();
        _docsManager = _docsControl.getDocumentManager();
        _localManager = _docsControl.getLocalManager();

        _isOffline = _docsControl.isOffline();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Null arguments leave every field as it was.
        if (args == null) return;
        // Missing keys read as 0 and false, so the defaults are filter 0 and browse mode.
        _filter = args.getInt(EXTRA_TYPE);
        _search = args.getBoolean(EXTRA_SEARCH);

        if (args.containsKey(EXTRA_DOCS)) {
            _searchedDocs = args.getIntegerArrayList(EXTRA_DOCS);
        } else {_searchedDocs = null;}

        if (args.containsKey(EXTRA_DOCS_GLOBAL)) {
            _searchedDocsGlobal = args.getIntegerArrayList(EXTRA_DOCS_GLOBAL);
        } else {_searchedDocsGlobal = null;}

        // When the key is absent the current done flag is kept.
        _searchGlobalDone = args.getBoolean(EXTRA_DOCS_GLOBAL_DONE, _searchGlobalDone);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (_adapterFiles != null) {
            // Only the page whose menu is visible can scroll its list.
            _adapterFiles.setScrollEnabled(visible);
        }
    }


    /**
     * Replaces the user's matching ids; in search mode update(false) then clears the adapter and
     * re-adds both sections.
     */
    public void updateDocsListManual(ArrayList<Integer> docsInt) {
        _searchedDocs = docsInt;
        update(false);
    }

    /**
     * Takes each batch of global search results; done stops further load-more requests and count
     * is the total reported for the search.
     */
    public void updateDocsListManualGlobal(boolean done, ArrayList<Integer> docsInt, boolean refresh, int count) {
        _searchGlobalDone = done;
        _adapterFiles.setEndlessDone(done);

        _countGlobal = count;

        // A non-refresh call rebuilds both sections from scratch.
        if (!refresh) {
            _searchedDocsGlobal = docsInt;
            update(refresh);
        } else {
            // A refresh follows a load-more, so the progress row added in onLoadMore is removed
            // first.
            _adapterFiles.removeProgress();
            _searchedDocsGlobal = docsInt;
            int newDocsCount = _searchedDocsGlobal == null ? 0 : _searchedDocsGlobal.size();
            // Only a changed size triggers an append. For example, a previous size of 20 and a new
            // one of 35 run update(true), which adds indices 20 to 34; equal sizes add nothing.
            if (_countGlobalPrevious != newDocsCount) {
                update(refresh);
            }
        }
        // Set after update so that update still sees the old boundary.
        _countGlobalPrevious = _searchedDocsGlobal != null ? _searchedDocsGlobal.size() : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document_page, container, false);

        _recyclerView = rootView.findViewById(R.id.recycler_view);

        _swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        _swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        _swipeRefreshLayout.setOnRefreshListener(this);


        if (!_search) { // !search mode
            _layoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false);
            _layoutManager.setSmoothScrollbarEnabled(true);
            _recyclerView.setLayoutManager(_layoutManager);
            _recyclerView.setHasFixedSize(true);
            _recyclerView.setItemAnimator(new DefaultItemAnimator());

            // An adapter of the matching kind is kept across view recreation and only pointed at
            // the new RecyclerView; SearchAdapter is assigned to a DocsListAdapter field, so the
            // instanceof check tells the two modes apart.
            if (_adapterFiles == null || _adapterFiles instanceof SearchAdapter) {
                _adapterFiles = new DocsListAdapter(this, (DocumentsStorage) getActivity().getApplication(), _docsControl, _docsManager, _recyclerView, false);
            } else {_adapterFiles.updateRecycler(_recyclerView, false);
            }

        } else { // search mode
            _recyclerView.setLayoutManager(new LayoutManager(getContext()));
            _recyclerView.setItemAnimator(null);

            if (_adapterFiles == null || !(_adapterFiles instanceof  SearchAdapter)) {
                _adapterFiles = new SearchAdapter(this, (DocumentsStorage) getActivity().getApplication(), _docsControl, _docsManager, _recyclerView, _filter);
            } else {
                _adapterFiles.updateRecycler(_recyclerView, true);

            }

            _adapterFiles.setOnLoadMoreListener(new DocsListAdapter.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    // A progress row is shown only when searchGlobal(true) returns true;
                    // updateDocsListManualGlobal with refresh true removes it.
                    if (_docsControl.searchGlobal(true)) {
                        // Posted so the row is added after the callback that asked for more has
                        // returned, not during it.
                        _recyclerView.post(new Runnable() {

                            @Override
                            public void run() {
                                _adapterFiles.addProgress();
                            }
                        });
                    }
                }
            });
            // Pull-to-refresh is off in search mode; results come only from the host.
            _swipeRefreshLayout.setEnabled(false);

        }

        _adapterFiles.setShareListener((DocsListAdapter.DocumentShareListener) getActivity());
        _recyclerView.setAdapter(_adapterFiles);
        // In browse mode this starts the first load; in search mode it appends global ids from
        // _countGlobalPrevious onward.
        update(true);

        return rootView;
    }

    @Override
    public void updateData(Bundle args) {
        // Null arguments always reload.
        if (args != null) {
            boolean isOffline = _isOffline;
            _isOffline = _docsControl.isOffline();
            // A change of online state reloads with update(false): a non-refresh load in browse
            // mode, a full rebuild of both sections in search mode.
            if (_isOffline != isOffline) {
                update(false);
                return;
            }

            // EXTRA_REFRESH only redraws the current rows without loading.
            if (args.getBoolean(EXTRA_REFRESH, false)) {
                if (_adapterFiles != null) {
                    _adapterFiles.notifyDataSetChanged();
                }
                return;
            }
            // A missing EXTRA_RELOAD counts as true.
            if (!args.getBoolean(EXTRA_RELOAD, true)) return;
        }

        update(true);
    }

    private void update(boolean reinit) {

        // Before onCreateView there is no list to fill; creating the view calls update itself.
        if (_recyclerView == null) return;

        if (!_search) {

            _adapterFiles.notifyDataSetChanged();

            if (_loadTaskAsync != null) {
                _loadTaskAsync.cancel(true);
            }
            _loadTaskAsync = new LoadDataTaskAsync();

            // The thread pool lets a new task start while an older one is still blocked in its
            // request; the old task's response is then dropped by its isCancelled check.
            _loadTaskAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reinit );

        } else {

            _adapterFiles.setEndlessDone(_searchGlobalDone);
            // With filter 0 the total is the host's reported count; with any other filter it is
            // the number of global ids held.
            if (_filter == 0) {
                _adapterFiles.setTotalCount(_countGlobal);
            } else {
                _adapterFiles.setTotalCount(_searchedDocsGlobal == null ? 0 : _searchedDocsGlobal.size());
            }

            if (reinit) {
                if (_searchedDocsGlobal != null) {
                    // Only global results past the previous count are appended. For example, with
                    // 20 earlier results and 35 now, indices 20 to 34 are added.
                    for (int i = _countGlobalPrevious; i < _searchedDocsGlobal.size(); i++) {
                        _adapterFiles.addItem(_searchedDocsGlobal.get(i), SearchAdapter.SECTION_GLOBAL);
                    }
                }
                _adapterFiles.setLoaded();
            } else {
                // Full rebuild: own matches go in the "my" section first, then every global id.
                _adapterFiles.clear();
                if (_searchedDocs != null)
                    for (Integer docId : _searchedDocs) {
                        _adapterFiles.addItem(docId, SearchAdapter.SECTION_MY);
                    }
                if (_searchedDocsGlobal != null)
                    for (Integer docId : _searchedDocsGlobal) {
                        _adapterFiles.addItem(docId, SearchAdapter.SECTION_GLOBAL);
                    }

                _adapterFiles.setLoaded();
            }
        }
    }

    public void notifyDataSetChanged() {
        if (_adapterFiles != null) {
            _adapterFiles.notifyDataSetChanged();
        }
    }

    public void updateAdapter(DocumentItem docItem) {
        // A null or new item reloads the whole list; any other item changes only its own row,
        // found by document id.
        if (docItem == null || docItem.isNew()) {
            update(true);
        } else if (docItem.isDeleted()) {
            if (_adapterFiles != null) {
                _adapterFiles.deleteItem(docItem.getDoc().id);
            }
        } else {
            if (_adapterFiles != null) {
                _adapterFiles.updateItem(docItem.getDoc().id);
            }
        }
    }

    /**
     * Loads browse-mode documents off the UI thread; update creates a new instance for each load
     * and runs it with the reinit flag.
     */
    private class LoadDataTaskAsync extends AsyncTask<Boolean, Integer, Void> {

        private boolean _running = false;
        private boolean _refresh = false;
        /**
         * Built when update creates the task, so its runnables run on that thread's looper, the UI
         * thread for the lifecycle and refresh callbacks.
         */
        private Handler _handler = new Handler();

        @Override
        protected Void doInBackground(Boolean... params) {

            // Search mode has no load of its own.
            if (_search) return null;

            // Refresh mode is chosen only when asked for and when the adapter already has more
            // than two rows; otherwise the list is filled in bulk behind a progress row.
            _refresh = params[0] && _adapterFiles.getItemCount() > 2;

            if (_running) {
                post();
                return null;
            }

            VKAccessToken token = VKAccessToken.currentToken();
            // Without a logged-in token nothing is loaded; only the progress row and spinner are
            // reset.
            if (token == null) {
                post();
                return null;
            }
            final String userId = token.userId;

            if (!_refresh) {
                // The progress row is shown only for a bulk fill; a refresh relies on the swipe
                // spinner.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _adapterFiles.addProgress();
                    }
                });
            }
            _running = true;

            if (_isOffline) {

                // Offline, only local files of the filter are listed and the VK request is
                // skipped.
                VKList<VKApeDocument> docs = _localManager.getLocalFiles(_filter);
                _countCurrent = docs.size();
                post();
                ArrayList<Integer> docPosts = new ArrayList<>();

                for (int i = 0; i < docs.size(); ++i) {
                    VKApeDocument doc = docs.get(i);
                    DocumentItem docItem = _documents.get(doc.id);
                    // A document already in storage keeps its stored item, including its local
                    // path and flags.
                    if (_documents.get(doc.id) == null) {
                        docItem = new DocumentItem(doc);
                        docItem.setLocalPath(_localManager.getFilePath(doc.id));
                        _documents.append(doc.id, docItem);
                    }
                    docPosts.add(doc.id);
                }

                // setDocs replaces the rows with the local ids, and publishProgress with no values
                // redraws everything.
                _adapterFiles.setDocs(docPosts);
                publishProgress();
                return null;
            }

            // executeSyncWithListener runs the request synchronously on this background thread, so
            // onComplete also runs here, which is why the refresh edits are posted to the handler.
            VKApeDocs.getInstance().getParametrized(_filter, userId ).executeSyncWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onComplete(VKResponse response) {

                    final VKList<VKApeDocument> docs = (VKList<VKApeDocument>) response.parsedModel;
                    _countCurrent = docs.size();
                    // post() runs before the rows change, so the spinner stops as soon as the
                    // response arrives.
                    post();
                    // A newer load cancelled this one while its request ran: only the newest
                    // fills the list.
                    if (isCancelled()) return;

                    if (_refresh) {
                        // Each change of the list is made and announced together on the UI
                        // thread, so no layout sees a change before its notice.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // docPosts collects every id in the response; the removal pass
                                // below keeps only rows whose id is in it.
                                ArrayList<Integer> docPosts = new ArrayList<>();
                                int viewedCount = 0;
                                for (int i = 0; i < docs.size(); ++i) {

                                    VKApeDocument doc = docs.get(i);
                                    docPosts.add(doc.id);
                                    DocumentItem docItem = _documents.get(doc.id);

                                    // Documents that this list already shows, and that are not
                                    // flagged new, are left in place. Others, also those known
                                    // from another tab, are inserted one by one.
                                    if (docItem != null && !docItem.isNew() && _adapterFiles.contains(doc.id)) continue;

                                    if (docItem == null
                                            ) {
                                        docItem = new DocumentItem(doc);
                                        docItem.setLocalPath(_localManager.getFilePath(doc.id));
                                        _documents.put(doc.id, docItem);
                                    } else {
                                        docItem.setNew(false);
                                        docItem.setMy(true);
                                    }


                                    // New rows are inserted only while the adapter has more than
                                    // two rows, and each insert is announced at once by passing
                                    // its position to onProgressUpdate.
                                    if (_adapterFiles.getItemCount() > 2) {
                                        int pos = _adapterFiles.addItemReversedNotNotify(i, doc.id, 0);
                                        ++viewedCount;
                                        onProgressUpdate(pos);
                                    }
                                }

                                // delete unused by viewed items
                                for (int i = _adapterFiles.getItemCount() - 2 - viewedCount; i > 0; --i) {
                                    // The loop walks down from the row count minus two minus the
                                    // rows inserted in this pass, so removing row i does not shift
                                    // the lower rows it has yet to check, and index 0 is never
                                    // reached. For example, 12 rows with 2 inserted check 8 down
                                    // to 1, and a row whose id is not in docPosts is removed and
                                    // announced as -i.
                                    if (docPosts.contains(_adapterFiles.get(i))) continue;
                                    _adapterFiles.removeItemByIndexNotNotify(i);
                                    onProgressUpdate(-i);
                                }
                            }
                        });

                    } else {
                        // A bulk fill walks the response from last to first, adding each id
                        // without a notice; one publishProgress afterwards redraws the whole list.
                        for (int i = docs.size() - 1; i >= 0; --i) {

                            final VKApeDocument doc = docs.get(i);
                            DocumentItem docItem = _documents.get(doc.id);
                            if (docItem == null) {
                                docItem = new DocumentItem(doc);
                                docItem.setLocalPath(_localManager.getFilePath(doc.id));
                                // SparseArray.append falls back to a normal insert when the key is
                                // not the largest, so ids in any order are stored correctly.
                                _documents.append(doc.id, docItem);
                            }
                            // Every document in this response belongs to the user, so an item
                            // already in storage is marked as the user's too.
                            docItem.setMy(true);
                            _adapterFiles.addItemReversedNotNotify(doc.id, 0);
                        }

                        publishProgress();
                    }

                    // downloads with negative ids are shown as temporary items
                    for (int i = 0; i < _downloads.size(); ++i) {
                        FileDownloader downloader = _downloads.valueAt(i);
                        int id = downloader.getId();
                        if (id < 0) {
                            int pos = _adapterFiles.addTemporaryNotNotify(0, id, 0);
                            publishProgress(pos);
                        }
                    }

                    super.onComplete(response);
                }

                @Override
                public void onError(VKError error) {
                    post();
                    super.onError(error);
                }
            });

            return null;
        }

        /**
         * Resets loading state: removes the progress row after a bulk fill and stops the swipe
         * spinner on the handler's thread, then marks the adapter loaded. It runs on each exit
         * from doInBackground except the search-mode return.
         */
        private void post() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!_refresh) {_adapterFiles.removeProgress();}
                    _swipeRefreshLayout.setRefreshing(false);

                }
            });
            _adapterFiles.setLoaded();
            _running = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values.length > 0 && values[0] != null) {
                if (values[0] >= 0) {
                    if (_adapterFiles.getItemCount() <= 2) {
                        _adapterFiles.notifyDataSetChanged();
                    } else _adapterFiles.notifyItemInserted(values[0]);
                } else if (_adapterFiles.getItemCount() == 0) _adapterFiles.notifyDataSetChanged(); else
                _adapterFiles.notifyItemRemoved(-values[0]);
            } else {
                _adapterFiles.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        // The swipe layout is disabled in search mode; if a refresh still arrives, the spinner is
        // only stopped, through the layout's message queue.
        if (_search) {
            _swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    _swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Browse mode reloads on the refresh path, which keeps existing rows and inserts or
            // removes only changed ones when the list already has more than two rows.
            update(true);
        }
    }
}
