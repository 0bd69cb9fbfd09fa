/*
 * Runs a search screen that reveals itself with a circular animation, passes the search field's
 * text to one hosted DocumentsFragment and lets the user select several results for bulk actions.
 * Each text change or submit is packed into a Bundle and handed to the fragment's updateData.
 * Submits also save the search to history. The selection map, together with two counters of local
 * and own items, decides which action-mode menu items appear. Ending the action mode clears the
 * selection and refreshes the fragment unless the chosen action asked to skip that. Several
 * DocumentsControl methods just forward to the fragment through a weak reference.
 */
package com.lorledex.vkdrive.ui;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.ShareManager;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter;
import com.lorledex.vkdrive.ui.fragments.DocsListFragment;
import com.lorledex.vkdrive.ui.fragments.DocumentsFragment;
import com.lorledex.vkdrive.ui.fragments.MainBaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the adapter's share listener, the ShareManager listener and DocumentsControl, so the
 * hosted list calls back here for selection, downloads and search forwarding.
 */
public class SearchActivity extends CircularActivity implements DocsListAdapter.DocumentShareListener, ShareManager.ShareListener, DocumentsControl {
    /**
     * Keyed by document id and taken from the application's DocumentsStorage near the end of
     * onCreate.
     */
    private SparseArray<DocumentItem> _selected;
    private SearchView _searchView;
    /**
     * The fragment added on first creation, or the one the fragment manager restores on
     * recreation.
     */
    private WeakReference<DocumentsFragment> _fragmentWeak;
    private ActionMode _actionMode;
    private ShareManager _shareManager;
    /**
     * Counts how many selected items are local and how many are the user's own.
     * onPrepareActionMode compares them with the selection size.
     */
    private int _selectedCountLocal = 0;
    private int _selectedCountMy = 0;
    /**
     * The download, add and delete actions set this just before finishing the action mode, so
     * onDestroyActionMode skips its refresh. Each new action mode resets it to false.
     */
    private boolean _ignoreUpdate = false;
    private DocumentManager _documentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        _root = findViewById(R.id.frame);
        // The reveal runs only on first creation: the root stays hidden until its first layout
        // pass, and then circularReveal animates it in.
        if (savedInstanceState == null) {
            _root.setVisibility(View.INVISIBLE);
            ViewTreeObserver viewTreeObserver = _root.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularReveal();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener is removed after its first call so the reveal runs
                            // once. Before API 16 the method had the older
                            // removeGlobalOnLayoutListener name.
                            _root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            _root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        }
        // The default result is cancelled, and setSearchSuccessful switches it to RESULT_OK.
        setResult(RESULT_CANCELED);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _searchView = findViewById(R.id.searchView);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the field to the searchable configuration registered for this activity, which is
        // where its suggestions come from.
        _searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        _searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Reads the query column of the tapped suggestion row. Posting setQuery with
                // submit true sends it through onQueryTextSubmit.
                Cursor cursor = _searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                final String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
                _searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        _searchView.setQuery(query, true);
                    }
                });
                return false;
            }
        });
        // Expands the view at once so the field is ready for typing without tapping an icon.
        _searchView.onActionViewExpanded();
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submit saves history, marked successful, and hides the keyboard by
                // clearing focus. Returning false keeps the SearchView's default handling.
                if (_fragmentWeak != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(DocumentsFragment.DATA_IS_SEARCH, true);
                    bundle.putString(DocumentsFragment.DATA_TEXT, query);
                    DocumentsFragment f = _fragmentWeak.get();
                    if (f != null)
                        f.updateData(bundle);
                    saveCurrentSearchInHistory(true);
                }
                _searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refreshes the results, but unlike a submit it records no
                // history.
                if (_fragmentWeak != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(DocumentsFragment.DATA_IS_SEARCH, true);
                    bundle.putString(DocumentsFragment.DATA_TEXT, newText);
                    DocumentsFragment f = _fragmentWeak.get();
                    if (f != null)
                        f.updateData(bundle);
                }
                return false;
            }
        });
        // handleIntent posts its setQuery, so it runs after onCreate has assigned _fragmentWeak,
        // and the resulting text change reaches the fragment.
        handleIntent(getIntent());

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        if (savedInstanceState == null) {
            DocumentsFragment fragment = new DocumentsFragment();
            Bundle searchBundle = new Bundle();
            // EXTRA_SEARCH tells the fragment it is serving search results.
            searchBundle.putBoolean(DocsListFragment.EXTRA_SEARCH, true);
            fragment.setArguments(searchBundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, fragment)
                    .commit();
            _fragmentWeak = new WeakReference<>(fragment);
        } else {
            // On recreation the fragment manager has restored the fragment in R.id.frame. The cast
            // expects that fragment to be a DocumentsFragment.
            _fragmentWeak = new WeakReference<>((DocumentsFragment) getSupportFragmentManager().findFragmentById(R.id.frame));
        }

        _selected = ((DocumentsStorage) getApplication()).getSelected();
        _shareManager = new ShareManager(this, LocalFilesManager.getInstance(this), this, (DocumentsStorage) getApplication());
        _documentManager = new DocumentManager(this, _root, this, LocalFilesManager.getInstance(this), (DocumentsStorage) getApplication(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent keeps getIntent consistent with the search now shown.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String query = intent.getStringExtra(SearchManager.QUERY);
        _searchView.post(new Runnable() {
            @Override
            public void run() {
                _searchView.setQuery(query, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back and the home arrow both run the hide animation instead of finishing at once.
        circularHide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                circularHide();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected PointF getCircularStartPercent() {
        // The reveal is anchored at 90% of the width along the top edge, near the top-right
        // corner.
        return new PointF(.9f, 0f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard on pause so it does not stay up over other screens.
        imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
    }

    @Override
    public void toggleSelectDocument(int docId, DocumentItem docItem) {
        // Whether the id is already in the map decides between adding and removing. The counters
        // change by the item's own flags. For example, selecting one local item that is not the
        // user's gives size 1, local 1 and own 0.
        if (_selected.get(docId) == null) {
            _selected.put(docId, docItem);
            if (docItem.isLocal()) {
                _selectedCountLocal++;
            }
            if (docItem.isMy()) {
                _selectedCountMy++;
            }
        } else {
            _selected.remove(docId);
            if (docItem.isLocal()) {
                _selectedCountLocal--;
            }
            if (docItem.isMy()) {
                _selectedCountMy--;
            }
        }
        if (_selected.size() > 0) {
            // The first selection starts the action mode. Each change updates the count in the
            // title, and invalidate re-runs onPrepareActionMode so the menu fits the new counts.
            if (_actionMode == null) {
                _actionMode = startSupportActionMode(callback);
            }
            _actionMode.setTitle(String.valueOf(_selected.size()));
            _actionMode.invalidate();
        } else {
            // Removing the last item ends the mode, and onDestroyActionMode then resets the
            // selection state.
            _actionMode.finish();
        }
        updateSelected();
    }

    @Override
    public void clearSelection() {
        // Finishing runs onDestroyActionMode, which already clears the map and counters. The
        // refresh then redraws the list without selection marks.
        _actionMode.finish();
        _selected.clear();
        updateSelected();
    }

    @Override
    public DocumentManager getDocumentManager() {
        return _documentManager;
    }

    @Override
    public boolean isSelection() {
        // Selection mode is defined purely by a live action mode, which onDestroyActionMode nulls.
        return _actionMode != null;
    }

    @Override
    public LocalFilesManager getLocalManager() {
        return LocalFilesManager.getInstance(this);
    }

    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            _searchView.clearFocus();
            _ignoreUpdate = false;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.pick_doc_multi, menu);
            // Darkens the status bar while the action mode is up, and onDestroyActionMode restores
            // it.
            colorStatusBarDark();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With 4 selected, 1 local and 4 own: download shows (1 < 4), remove-local shows (1 >
            // 0), add hides (4 < 4 is false), and delete and rename show.
            menu.findItem(R.id.pick_download).setVisible(_selectedCountLocal < _selected.size());
            menu.findItem(R.id.pick_remove_local).setVisible(_selectedCountLocal > 0);
            menu.findItem(R.id.pick_add).setVisible(_selectedCountMy < _selected.size());
            menu.findItem(R.id.pick_delete).setVisible(_selectedCountMy > 0);
            menu.findItem(R.id.pick_rename).setVisible(_selectedCountMy > 0);
            return true;
        }

        // Copies the selected items into a list in the map's key order, for the bulk delete, share
        // and rename calls.
        private ArrayList<DocumentItem> getDocsList() {
            ArrayList<DocumentItem> list = new ArrayList<>();
            for (int i = 0; i < _selected.size(); i++) {
                DocumentItem item = _selected.valueAt(i);
                list.add(item);
            }
            return list;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.pick_download: {
                    for (int i = 0; i < _selected.size(); i++) {
                        DocumentItem doc = _selected.valueAt(i);
                        // Starts one download per selected item through the DocumentManager,
                        // passing null for the optional arguments.
                        _documentManager.startDownload(null, doc, null, false);
                    }
                    _ignoreUpdate = true;
                    _actionMode.finish();
                    return true;
                }
                // This action leaves _ignoreUpdate false, so ending the mode refreshes the list to
                // show the removed local copies.
                case R.id.pick_remove_local: {
                    LocalFilesManager localManager = LocalFilesManager.getInstance(SearchActivity.this);
                    for (int i = 0; i < _selected.size(); i++) {
                        DocumentItem doc = _selected.valueAt(i);
                        localManager.removeLocalDocument(doc);
                    }
                    _actionMode.finish();
                    return true;
                }
                case R.id.pick_add: {
                    for (int i = 0; i < _selected.size(); i++) {
                        DocumentItem doc = _selected.valueAt(i);
                        _documentManager.addDocumentToMe(doc);
                    }
                    _ignoreUpdate = true;
                    _actionMode.finish();
                    return true;
                }
                case R.id.pick_delete: {
                    _documentManager.deleteDocument(this.getDocsList());
                    _ignoreUpdate = true;
                    _actionMode.finish();
                    return true;
                }
                // Sharing leaves the mode open, and onShareDestinationSelected finishes it once a
                // destination is chosen.
                case R.id.pick_share: {
                    _shareManager.shareDocuments(this.getDocsList());
                    return true;
                }
                // Rename needs the live fragment. The mode is finished whether or not the fragment
                // was still there.
                case R.id.pick_rename: {
                    if (_fragmentWeak != null) {
                        DocumentsFragment f = _fragmentWeak.get();
                        if (f != null)
                            _documentManager.editDocument(f, this.getDocsList());
                    }
                    _actionMode.finish();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulling the mode first makes isSelection report false before the refresh below runs.
            _actionMode = null;
            _selected.clear();
            // the counters describe the selection, which is now empty
            _selectedCountLocal = 0;
            _selectedCountMy = 0;
            if (!_ignoreUpdate)
                updateSelected();
            colorStatusBarNormal();
        }
    };

    /**
     * Lets the hosted fragment mark the search as successful so callers receive RESULT_OK.
     */
    public void setSearchSuccessful() {
        setResult(RESULT_OK);
    }

    @Override
    public boolean isOffline() {
        // This screen always reports being online.
        return false;
    }

    /**
     * Asks the fragment to reload its current data through the EXTRA_REFRESH flag. It does nothing
     * if the reference or the fragment is gone.
     */
    private void updateSelected() {
        if (_fragmentWeak != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(MainBaseFragment.EXTRA_REFRESH, true);
            DocumentsFragment f = _fragmentWeak.get();
            if (f != null)
                f.updateData(bundle);
        }
    }

    @Override
    public void onExternalShareNoLocal(final ArrayList<DocumentItem> docs) {
        // The indefinite snackbar stays until the user acts. Its action starts a download for each
        // document that has no local copy and then refreshes the list.
        Snackbar sn = Snackbar.make(_root, R.string.message_share_not_local, Snackbar.LENGTH_INDEFINITE);
        sn.setAction(R.string.menu_download_local, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (DocumentItem item : docs) {
                    startDownload(item);
                }
                updateSelected();
            }
        });
        sn.show();
    }

    @Override
    public void onShareDestinationSelected(boolean isFriends) {
        // Ends the selection once a share destination is picked. The check is there because the
        // mode may already have ended.
        if (_actionMode != null)
            _actionMode.finish();
    }

    private void startDownload(DocumentItem item) {
        // Active downloads are kept in the application storage, keyed by document id. An existing
        // entry means the item is already loading, so nothing more is started.
        final SparseArray<FileDownloader> downloads = ((DocumentsStorage) getApplication()).getDownloads();
        FileDownloader fileDownloader = downloads.get(item.getDoc().id);
        if (fileDownloader == null) {
            FileDownloader.LoadListener listener = new FileDownloader.LoadListener() {
                @Override
                public void onLoadComplete(String path, int iddoc) {
                    // Completion drops the entry from the map so the document can be downloaded
                    // again later.
                    downloads.remove(iddoc);
                }

                @Override
                public void onNeedUpdateView(DocumentItem item) {
                    // Refreshes the list whenever the downloader reports the item's view needs
                    // redrawing.
                    updateSelected();
                }

                @Override
                public void onLoadError(String path, int id) {

                }

                @Override
                public void openFile(ArrayList<Integer> docs, DocumentItem item) {

                }

            };
            // Without the storage permission, only the permission request is made here. The
            // downloader is neither executed nor tracked, so a later attempt can start it.
            fileDownloader = new FileDownloader(this, LocalFilesManager.getInstance(this), listener, null, null, item, false);
            // Without the storage permission, only the permission request is made here. The
            // downloader is neither executed nor tracked, so a later attempt can start it.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                // Registering the downloader before execute lets later calls for the same id see
                // it as already running.
                downloads.put(item.getDoc().id, fileDownloader);
                fileDownloader.execute();
            }
        }
    }

    @Override
    public boolean searchGlobal(boolean loadMore) {
        // This and the forwarding methods below expect onCreate to have set _fragmentWeak. They
        // return false or do nothing if the fragment is gone.
        DocumentsFragment f = _fragmentWeak.get();
        if (f != null)
            return f.searchGlobal(loadMore);
        else
            return false;
    }

    @Override
    public void saveCurrentSearchInHistory(boolean successful) {
        // Forwards the history save to the fragment, which is also what a submitted query
        // triggers.
        DocumentsFragment f = _fragmentWeak.get();
        if (f != null)
            f.saveCurrentSearchInHistory(successful);
    }

    @Override
    public void updateChilds(DocumentItem item) {
        // Forwards the child update for the item to the fragment when it still exists.
        DocumentsFragment f = _fragmentWeak.get();
        if (f != null)
            f.updateChilds(item);
    }

    @Override
    public void onPreview(String path) {
        // Forwards preview requests for a path to the fragment.
        DocumentsFragment f = _fragmentWeak.get();
        if (f != null)
            f.onPreview(path);
    }
}
