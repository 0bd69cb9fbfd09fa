/*
 * Hosts the main screen: a tabbed pager of four pages plus a document selection shared between
 * them. Pages appear only once a VK token exists, either at once or after the sign-in result comes
 * back through onActivityResult; shared or picked files then become uploads. Each page registers
 * itself in _pages as the pager creates it, and the activity fans updates, refreshes and previews
 * out over that array. toggleSelectDocument adds or removes documents in a selection held by the
 * application object. That selection drives an action mode whose menu depends on how many of the
 * chosen items are local or own.
 */
package com.lorledex.vkdrive.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.FileUploader;
import com.lorledex.vkdrive.logic.ShareManager;
import com.lorledex.vkdrive.logic.UserImageLoader;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter;
import com.lorledex.vkdrive.ui.fragments.AccountFragment;
import com.lorledex.vkdrive.ui.fragments.DocumentsFragment;
import com.lorledex.vkdrive.ui.fragments.MainBaseFragment;
import com.lorledex.vkdrive.ui.fragments.SearchFragment;
import com.lorledex.vkdrive.ui.fragments.ShareFragment;
import com.lorledex.vkdrive.view.CustomViewPager;
import com.lorledex.vkdrive.view.RoundedNotification;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.lorledex.vkdrive.vkapi_extended.VKApeUsers;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The program's start: the four main pages in a pager with tabs. Without a VK token it signs in
 * first and shows the pages once the token arrives.
 */
public class MainActivity extends AppCompatActivity implements DocumentsControl, DocsListAdapter.DocumentShareListener, ShareManager.ShareListener {
    /**
     * Request code that marks the file picker's result in onActivityResult.
     */
    private static final int REQUEST_PICK_FILE = 103;
    /**
     * Pager positions. They must match the cases in getItem, where position 1 is the documents
     * page and 3 falls to the default account page.
     */
    private static final int PAGE_DOCUMENTS = 1;
    private static final int PAGE_ACCOUNT = 3;

    private View _root;
    private CustomViewPager _viewPager;
    private TabLayout _tabs;
    private FloatingActionButton _fab;
    private TextView _roundedNotification;
    /**
     * The type last shown in the notice, handed back to the current page when the notice is
     * tapped; null while the notice is hidden.
     */
    private RoundedNotification.Type _roundedType;
    /**
     * One slot per pager position, filled by instantiateItem. A slot stays null until the pager
     * has created that page, so every reader checks for null. The array length also sets the page
     * count and the offscreen limit.
     */
    private MainBaseFragment[] _pages = new MainBaseFragment[4];

    private DocumentManager _documentManager;
    private ShareManager _shareManager;
    /**
     * Taken from the application and keyed by document id, so it is the same selection that
     * DocumentsStorage hands to the managers built below.
     */
    private SparseArray<DocumentItem> _selected;
    private ActionMode _actionMode;
    /**
     * Counts of selected items that are local and that are own. onPrepareActionMode compares them
     * with the selection size to choose which actions to show.
     */
    private int _selectedCountLocal = 0;
    private int _selectedCountMy = 0;
    /**
     * Set by actions that skip the page refresh when the action mode closes; reset each time a
     * mode is created.
     */
    private boolean _ignoreUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Signed out, the pages of an earlier session are not restored: they come after sign-in.
        super.onCreate(VKSdk.isLoggedIn() ? savedInstanceState : null);
        setContentView(R.layout.activity_main);
        _root = findViewById(R.id.coordinator);
        setSupportActionBar(findViewById(R.id.toolbar));
        _viewPager = findViewById(R.id.viewpager);
        _tabs = findViewById(R.id.tabs);
        _fab = findViewById(R.id.fab);
        _roundedNotification = findViewById(R.id.rounded_notification);

        _selected = ((DocumentsStorage) getApplication()).getSelected();
        // Both managers get this activity back as their listener or control, so their callbacks
        // land in the methods below.
        _shareManager = new ShareManager(this, LocalFilesManager.getInstance(this), this, (DocumentsStorage) getApplication());
        _documentManager = new DocumentManager(this, _root, this, LocalFilesManager.getInstance(this), (DocumentsStorage) getApplication(), this);

        _fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked paths come back in onActivityResult under REQUEST_PICK_FILE.
                startActivityForResult(new Intent(MainActivity.this, PickFileActivity.class), REQUEST_PICK_FILE);
            }
        });
        _roundedNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainBaseFragment page = currentPage();
                if (page != null)
                    page.onRoundedNotificationClicked(_roundedType);
            }
        });

        // Without a token the pages wait. The sign-in result arrives in onActivityResult, whose
        // success branch calls showPages.
        if (VKSdk.isLoggedIn())
            showPages();
        else
            VKSdk.login(this, VKScope.DOCS, VKScope.FRIENDS, VKScope.MESSAGES);
    }

    private void showPages() {
        _viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SearchFragment();
                    case PAGE_DOCUMENTS:
                        return new DocumentsFragment();
                    case 2:
                        return new ShareFragment();
                    default:
                        return new AccountFragment();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Restored pages come back from the fragment manager rather than from getItem.
                MainBaseFragment page = (MainBaseFragment) super.instantiateItem(container, position);
                // This record of each live page is what updateChilds, updateSelected and
                // currentPage rely on.
                _pages[position] = page;
                return page;
            }

            @Override
            public int getCount() {
                // Four pages. The tab title array must hold at least as many entries, or
                // getPageTitle goes out of bounds.
                return _pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getStringArray(R.array.main_tab_titles)[position];
            }
        });
        // A limit of three keeps all four pages created, so every slot of _pages is filled once
        // the pager has laid out.
        _viewPager.setOffscreenPageLimit(_pages.length - 1);
        _viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePage();
            }
        });
        _tabs.setupWithViewPager(_viewPager);
        // Opens on the documents page when the pager is at position 0, as on a first start.
        if (_viewPager.getCurrentItem() == 0)
            _viewPager.setCurrentItem(PAGE_DOCUMENTS, false);
        // Runs after the pager has laid out and created its pages. Called straight away,
        // currentPage could still be null, and the fab and notice would be set as if no page were
        // shown.
        _viewPager.post(new Runnable() {
            @Override
            public void run() {
                updatePage();
            }
        });
        // Both need a signed-in session, which is why they run here rather than in onCreate.
        loadUserIcon();
        handleIntent(getIntent());
    }

    private void updatePage() {
        MainBaseFragment page = currentPage();
        // The fab shows only for a page that asks for it. With no page yet, the fab is hidden and
        // the notice cleared.
        if (page != null && page.isFab())
            _fab.show();
        else
            _fab.hide();
        showRoundedNotification(page != null ? page.getRoundedType() : null);
    }

    private MainBaseFragment currentPage() {
        // May return null when the page at the current position has not been created yet.
        return _pages[_viewPager.getCurrentItem()];
    }

    private void loadUserIcon() {
        // Asks for the signed-in user's record with its photo_100 field. An empty list leaves the
        // account tab without an icon.
        VKApeUsers.getInstance().get(VKParameters.from("fields", "photo_100")).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                VKList<VKApeUser> users = (VKList<VKApeUser>) response.parsedModel;
                if (users.size() == 0)
                    return;
                new UserImageLoader(MainActivity.this, new UserImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(StateListDrawable drawable) {
                        // getTabAt can return null, so the tab is checked before its icon is set.
                        TabLayout.Tab tab = _tabs.getTabAt(PAGE_ACCOUNT);
                        if (tab != null)
                            tab.setIcon(drawable);
                    }
                }).load(users.get(0).photo_100);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent in showPages sees this intent. While signed out, the intent is
        // handled there after sign-in instead of here.
        setIntent(intent);
        if (VKSdk.isLoggedIn())
            handleIntent(intent);
    }

    /**
     * Files shared from another app through ExternalShareActivity: added as own documents, or
     * uploaded for the friend picker. The action is cleared so a recreation does not repeat it.
     */
    private void handleIntent(Intent intent) {
        // Without the paths extra the intent carries no shared files, and nothing happens.
        ArrayList<String> paths = intent.getStringArrayListExtra(ExternalShareActivity.EXTRA_PATHS);
        if (paths == null)
            return;
        if (ExternalShareActivity.ACTION_ADD.equals(intent.getAction())) {
            for (String path : paths)
                upload(path);
        } else if (ExternalShareActivity.ACTION_SHARE.equals(intent.getAction())) {
            _shareManager.shareUploadingDocumentsFriends(paths);
        }
        intent.setAction(null);
    }

    private void upload(String path) {
        // Only failures and item updates matter here; completion and open requests are ignored.
        FileDownloader.LoadListener listener = new FileDownloader.LoadListener() {
            @Override
            public void onLoadComplete(String path, int id) {}

            @Override
            public void onLoadError(String path, int id) {
                // Each failed file shows its own snackbar.
                Snackbar.make(_root, R.string.error_uploading, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onNeedUpdateView(DocumentItem item) {
                // The finished upload comes here too, as a new item that reloads the list.
                updateChilds(item);
            }

            @Override
            public void openFile(ArrayList<Integer> docs, DocumentItem item) {}
        };
        (new FileUploader(path, this, listener, (DocumentsStorage) getApplication(),
                LocalFilesManager.getInstance(this))).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk returns true when the result belongs to its sign-in. A token shows the pages; an
        // error closes the activity, so no page is ever shown without a token.
        if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                showPages();
            }

            @Override
            public void onError(VKError error) {
                finish();
            }
        }))
            return;
        // A cancelled picker or missing data uploads nothing.
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> files = data.getStringArrayListExtra(PickFileActivity.EXTRA_FILES);
            if (files != null) {
                // Switches to the documents page, then starts one upload per picked path.
                _viewPager.setCurrentItem(PAGE_DOCUMENTS);
                for (String path : files)
                    upload(path);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Messages that ShareSender left for the screen while sending in the background.
        HashSet<Integer> errors = ((DocumentsStorage) getApplication()).getErrors();
        // The set holds string resource ids, so a repeated message appears once. It is cleared
        // after reading so a later resume does not show it again; for example, two ids give one
        // two-line snackbar.
        if (errors.isEmpty())
            return;
        ArrayList<String> texts = new ArrayList<>();
        for (Integer error : errors)
            texts.add(getString(error));
        errors.clear();
        Snackbar.make(_root, TextUtils.join("\n", texts), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        MainBaseFragment page = currentPage();
        // The current page gets the first claim on Back. The activity handles Back only if there
        // is no page or the page returns false.
        if (page != null && page.onBackPressed())
            return;
        super.onBackPressed();
    }

    /**
     * Shows the notice for a type, or hides it for null.
     */
    public void showRoundedNotification(RoundedNotification.Type type) {
        _roundedType = type;
        if (type == null) {
            _roundedNotification.setVisibility(View.GONE);
        } else {
            _roundedNotification.setText(type.text);
            _roundedNotification.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isOffline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Having no active network and having one that is not connected both count as offline.
        return info == null || !info.isConnected();
    }

    @Override
    public boolean searchGlobal(boolean loadMore) {
        return false;
    }

    @Override
    public void saveCurrentSearchInHistory(boolean successful) {}

    @Override
    public LocalFilesManager getLocalManager() {
        return LocalFilesManager.getInstance(this);
    }

    @Override
    public DocumentManager getDocumentManager() {
        return _documentManager;
    }

    @Override
    public void updateChilds(DocumentItem item) {
        // Every created page gets the item; null slots are pages not yet made.
        for (MainBaseFragment page : _pages)
            if (page != null)
                page.updateChilds(item);
    }

    @Override
    public void onPreview(String url) {
        // Previews go only to the documents page and are dropped if that page does not exist yet.
        DocumentsFragment documents = (DocumentsFragment) _pages[PAGE_DOCUMENTS];
        if (documents != null)
            documents.onPreview(url);
    }

    private void updateSelected() {
        Bundle bundle = new Bundle();
        // The refresh flag asks every created page to reload, so its selection marks follow
        // _selected.
        bundle.putBoolean(MainBaseFragment.EXTRA_REFRESH, true);
        for (MainBaseFragment page : _pages)
            if (page != null)
                page.updateData(bundle);
    }

    @Override
    public void toggleSelectDocument(int docId, DocumentItem docItem) {
        // The change is +1 when the id is not yet selected and -1 when it is. The same sign then
        // adjusts both counters, so selecting and then unselecting a local own document moves each
        // counter up by 1 and back.
        int change = _selected.get(docId) == null ? 1 : -1;
        if (change > 0)
            _selected.put(docId, docItem);
        else
            _selected.remove(docId);
        if (docItem.isLocal())
            _selectedCountLocal += change;
        if (docItem.isMy())
            _selectedCountMy += change;
        // The first selected item opens the action mode. Each later change retitles it with the
        // count, such as "3", and invalidates it so onPrepareActionMode recomputes the menu.
        if (_selected.size() > 0) {
            if (_actionMode == null)
                _actionMode = startSupportActionMode(callback);
            _actionMode.setTitle(String.valueOf(_selected.size()));
            _actionMode.invalidate();
        } else {
            // Emptying the selection closes the mode, and its onDestroyActionMode resets the
            // counters.
            _actionMode.finish();
        }
        updateSelected();
    }

    @Override
    public void clearSelection() {
        _actionMode.finish();
        _selected.clear();
        updateSelected();
    }

    @Override
    public boolean isSelection() {
        // Selection mode lasts exactly as long as an action mode is open.
        return _actionMode != null;
    }

    private ArrayList<DocumentItem> getSelectedList() {
        // A copy in ascending key order, so an action keeps its list even after
        // onDestroyActionMode clears _selected.
        ArrayList<DocumentItem> list = new ArrayList<>();
        for (int i = 0; i < _selected.size(); i++)
            list.add(_selected.valueAt(i));
        return list;
    }

    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            _ignoreUpdate = false;
            mode.getMenuInflater().inflate(R.menu.pick_doc_multi, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Example: 3 selected, with 1 local and 0 own, shows download (1 < 3), remove-local (1
            // > 0) and add (0 < 3), and hides delete and rename.
            menu.findItem(R.id.pick_download).setVisible(_selectedCountLocal < _selected.size());
            menu.findItem(R.id.pick_remove_local).setVisible(_selectedCountLocal > 0);
            menu.findItem(R.id.pick_add).setVisible(_selectedCountMy < _selected.size());
            menu.findItem(R.id.pick_delete).setVisible(_selectedCountMy > 0);
            menu.findItem(R.id.pick_rename).setVisible(_selectedCountMy > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<DocumentItem> docs = getSelectedList();
            switch (item.getItemId()) {
                case R.id.pick_download:
                    for (DocumentItem doc : docs)
                        _documentManager.startDownload(null, doc, null, false);
                    // Download, add and delete skip the refresh on close; remove-local and rename
                    // let it run.
                    _ignoreUpdate = true;
                    break;
                case R.id.pick_remove_local:
                    for (DocumentItem doc : docs)
                        LocalFilesManager.getInstance(MainActivity.this).removeLocalDocument(doc);
                    break;
                case R.id.pick_add:
                    for (DocumentItem doc : docs)
                        _documentManager.addDocumentToMe(doc);
                    _ignoreUpdate = true;
                    break;
                case R.id.pick_delete:
                    _documentManager.deleteDocument(docs);
                    _ignoreUpdate = true;
                    break;
                case R.id.pick_share:
                    // Stays open until a destination is picked (onShareDestinationSelected).
                    _shareManager.shareDocuments(docs);
                    return true;
                case R.id.pick_rename:
                    _documentManager.editDocument(currentPage(), docs);
                    break;
                default:
                    // Unknown items are left to other handlers, and the mode stays open.
                    return false;
            }
            // Every handled action except sharing ends the mode here.
            _actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The counters reset together with the selection, so the next mode starts from zero.
            _actionMode = null;
            _selected.clear();
            _selectedCountLocal = 0;
            _selectedCountMy = 0;
            if (!_ignoreUpdate)
                updateSelected();
        }
    };

    @Override
    public void onShareDestinationSelected(boolean isFriends) {
        // A share can start with no action mode open, as with files shared into the app, hence the
        // null check.
        if (_actionMode != null)
            _actionMode.finish();
    }

    @Override
    public void onExternalShareNoLocal(final ArrayList<DocumentItem> docs) {
        // The snackbar stays until dismissed. Its action downloads every listed document and then
        // refreshes the pages.
        Snackbar sn = Snackbar.make(_root, R.string.message_share_not_local, Snackbar.LENGTH_INDEFINITE);
        sn.setAction(R.string.menu_download_local, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (DocumentItem doc : docs)
                    _documentManager.startDownload(null, doc, null, false);
                updateSelected();
            }
        });
        sn.show();
    }
}
