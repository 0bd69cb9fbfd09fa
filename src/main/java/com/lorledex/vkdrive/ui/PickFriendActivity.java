/*
 * Lets the user pick friends to send documents to. It hosts a PickFriendFragment whose arguments
 * carry EXTRA_DOCS, the document ids, and EXTRA_UPLOADS_PATHS, the local files to upload first.
 * When no ids are given, a FileUploader starts for each path. Each upload that ends adds its id
 * and removes its path, and sending stays blocked while any path remains. An AtomicReference kept
 * across configuration changes points upload callbacks at the current instance. The search view
 * filters the fragment, and a submenu filled from a VK friends-lists request switches the fragment
 * to one list.
 */
package com.lorledex.vkdrive.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.FileUploader;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.fragments.PickFriendFragment;
import com.lorledex.vkdrive.vkapi_extended.VKApeFriends;
import com.lorledex.vkdrive.vkapi_extended.VKApeFriendsList;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

public class PickFriendActivity extends CircularActivity {

    public static final String EXTRA_UPLOADS_PATHS = "extra_uploads_paths";
    public static final String EXTRA_DOCS = "extra_docs";

    /**
     * Held weakly, as in PickFileActivity, and looked up again after recreation.
     */
    private WeakReference<PickFriendFragment> _fragmentWeak;
    /**
     * Null until onCreateOptionsMenu, so every use before the menu exists must check it.
     */
    private MenuItem _subMenuLists;

    private SearchView _searchView;

    /**
     * These are the same list objects stored in the fragment's arguments, so changes made by
     * upload callbacks reach the fragment.
     */
    private ArrayList<String> _uploadPaths;
    private ArrayList<Integer> _docs;

    private ArrayList<FileDownloader.LoadListener> _uploadListeners;
    /**
     * The activity that shows the picker now: handed on to the one recreated after a rotation,
     * cleared when the picker closes, so the uploads never report to a destroyed one.
     */
    private AtomicReference<PickFriendActivity> _shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_friend);

        _root = findViewById(R.id.frame);

        // Reveal after the first layout, as in PickFileActivity, here from the top-left corner.
        if(savedInstanceState == null) {
            _root.setVisibility(View.INVISIBLE);
            final ViewTreeObserver observer = _root.getViewTreeObserver();

            if (observer.isAlive())
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularReveal();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            _root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            _root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _searchView = findViewById(R.id.searchView);

        // Keeps the search field permanently expanded, then drops its focus so the screen does not
        // open with the field focused.
        _searchView.onActionViewExpanded();
        clearFocus();

        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The friends-list submenu is hidden while a query is typed. A query restored
                // after a rotation comes before the menu exists.
                if (_subMenuLists != null)
                    _subMenuLists.setVisible(query.length() <= 0);
                if(_fragmentWeak != null) {
                    PickFriendFragment fragment = _fragmentWeak.get();
                    if (fragment != null)
                        fragment.searchFriend(query, true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (_subMenuLists != null)
                    _subMenuLists.setVisible(query.length() <= 0);
                if(_fragmentWeak != null) {
                    PickFriendFragment fragment = _fragmentWeak.get();
                    if (fragment != null)
                        fragment.searchFriend(query, false);
                }
                return true;
            }

        });

        // Returns what the previous instance gave from onRetainCustomNonConfigurationInstance. The
        // same reference survives a rotation, and set(this) points uploads started earlier at this
        // instance.
        _shown = (AtomicReference<PickFriendActivity>) getLastCustomNonConfigurationInstance();
        if(_shown == null)
            _shown = new AtomicReference<>();
        _shown.set(this);

        if(savedInstanceState != null)
            _fragmentWeak = new WeakReference<>((PickFriendFragment) getSupportFragmentManager().findFragmentById(R.id.frame));

        // On recreation the restored fragment's arguments hold the lists that the uploads started
        // before still fill, so nothing is uploaded again.
        Bundle args = _fragmentWeak == null ? getIntent().getExtras() : _fragmentWeak.get().getArguments();

        // Without extras both lists stay null, and updateSendUnable then treats sending as not
        // blocked.
        if(args != null){
            _docs = args.getIntegerArrayList(EXTRA_DOCS);
            _uploadPaths = args.getStringArrayList(EXTRA_UPLOADS_PATHS);
            // No id list means nothing has been uploaded yet, so one upload starts for each path.
            if(_docs == null){
                _docs = new ArrayList<>();
                // The fragment reads the ids from its arguments, and this list fills as uploads end.
                args.putIntegerArrayList(EXTRA_DOCS, _docs);
                for(String path : _uploadPaths){
                    onFilePicked(path);
                }
            }
        }

        if(savedInstanceState == null){
            PickFriendFragment fragment = new PickFriendFragment();
            // The same Bundle is given to the fragment, so ids added by finished uploads show up
            // in its arguments.
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
            _fragmentWeak = new WeakReference<>(fragment);
        }
        // While paths are pending, the fragment is put in SEND_UNABLE_STILL_UPLOADING.
        updateSendUnable();

        // With no VK access token the lists request is skipped, and the submenu keeps only its
        // inflated items.
        if(VKAccessToken.currentToken() == null)
            return;

        VKRequest request = VKApeFriends.getInstance().getLists();
        request.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                VKList<VKApeFriendsList> list = (VKList<VKApeFriendsList>) response.parsedModel;
                // Sorts by descending id: ids 5, 2, 9 become 9, 5, 2.
                Collections.sort(list, new Comparator<VKApeFriendsList>() {
                    @Override
                    public int compare(VKApeFriendsList lhs, VKApeFriendsList rhs) {
                        return rhs.getId() - lhs.getId();
                    }
                });
                SubMenu subMenu = _subMenuLists.getSubMenu();

                // The loop adds the smallest id first, but the order argument i keeps the sorted
                // order, so id 9 gets order 0 and is shown first.
                for(int i = list.size() - 1; i >= 0; i--){
                    VKApeFriendsList item = list.get(i);
                    // menu item id is the friends list id shifted by a fixed offset
                    subMenu.add(R.id.group_friends_list, item.getId() + 2131296360, i,  item.name);
                }

                // Exclusive checking: checking one list unchecks the others in the group.
                subMenu.setGroupCheckable(R.id.group_friends_list, true, true);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pick_friend, menu);
        _subMenuLists = menu.findItem(R.id.submenu_list);
        // Hidden at once when a query restored after a rotation is not empty.
        _subMenuLists.setVisible(_searchView.getQuery().length() <= 0);
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back always closes the screen with the circular hide and finishes; no result is set.
        circularHide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.pick_all:
                if(_fragmentWeak != null) {
                    PickFriendFragment fragment = _fragmentWeak.get();
                    if (fragment != null) {
                        fragment.selectAll();
                    }
                }
                return true;
            case android.R.id.home:
                circularHide();
                return true;
        }

        if(item.getGroupId() == R.id.group_friends_list){
            // Subtracting the offset added when the item was created gives the fragment the
            // friends list id.
            item.setChecked(true);

            if(_fragmentWeak != null) {
                PickFriendFragment fragment = _fragmentWeak.get();
                if (fragment != null) {
                    fragment.setFriendsList(item.getItemId() - 2131296360);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard opened by the search field when the screen pauses.
        InputMethodManager imm = (InputMethodManager )getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returned to the next instance through getLastCustomNonConfigurationInstance in onCreate.
        return _shown;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this instance, so an instance that has already
        // taken over keeps it. Upload callbacks that arrive while it is null update no view.
        _shown.compareAndSet(this, null);
    }

    public void clearFocus(){
        _searchView.clearFocus();
    }

    @Override
    protected PointF getCircularStartPercent() {
        // (0, 0) is the top-left corner, so the reveal grows from there.
        return new PointF(0f, 0f);
    }

    private void onFilePicked(final String path){

        // No upload starts for a null path.
        if(path == null)
            return;

        FileDownloader.LoadListener listener = new FileDownloader.LoadListener() {
            @Override
            public void onLoadComplete(String uploadedPath, int id) {

                // Both outcomes remove the picked path (the uploader reports another one), so
                // _uploadPaths holds only uploads still in progress.
                _docs.add(id);
                _uploadPaths.remove(path);
                // The instance is read when the upload ends, not captured here, because the
                // instance that started the upload may have been destroyed by then.
                PickFriendActivity shown = _shown.get();
                if (shown != null)
                    shown.updateSendUnable();
            }

            @Override
            public void onLoadError(String uploadedPath, int id) {
                _uploadPaths.remove(path);
                PickFriendActivity shown = _shown.get();
                if (shown != null) {
                    // The error is shown on the current instance's root.
                    Snackbar.make(shown._root, R.string.error_uploading, Snackbar.LENGTH_LONG).show();
                    shown.updateSendUnable();
                }
            }

            @Override
            public void onNeedUpdateView(DocumentItem item) {}

            @Override
            public void openFile(ArrayList<Integer> docs, DocumentItem item) {}

        };

        (new FileUploader(path, this, listener, (DocumentsStorage) getApplication(),
                LocalFilesManager.getInstance(this))).execute();
    }

    /**
     * Sending waits while any upload in _uploadPaths is still running.
     */
    private void updateSendUnable(){
        // Called both from onCreate and from upload callbacks; it does nothing while the fragment
        // is missing or has been collected.
        PickFriendFragment fragment = _fragmentWeak == null ? null : _fragmentWeak.get();
        if (fragment != null)
            fragment.setSendUnable(_uploadPaths != null && !_uploadPaths.isEmpty()
                    ? PickFriendFragment.SEND_UNABLE_STILL_UPLOADING : PickFriendFragment.SEND_UNABLE_NOPE);
    }

}
