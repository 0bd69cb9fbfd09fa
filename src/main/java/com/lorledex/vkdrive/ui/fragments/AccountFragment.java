package com.lorledex.vkdrive.ui.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorledex.vkdrive.MainApplication;
import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.AccountData;
import com.lorledex.vkdrive.data.AccountTaskLoader;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.util.ClearCacheTask;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.lorledex.vkdrive.view.VerticalGridDecoration;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.text.NumberFormat;

/*
Fragment with user account data
 */
public class AccountFragment extends MainBaseFragment implements LoaderManager.LoaderCallbacks<AccountData>, PopupMenu.OnMenuItemClickListener {

    /**
     * Request code for the logout dialog; onActivityResult acts only on this value.
     */
    public static final int RESULT_LOGOUT = 666;
    private StaggeredGridLayoutManager _layoutManager;
    private SparseArray<DocumentItem> _documents;
    private DocumentsControl _docsControl;
    private TextView _textName;
    private TextView _textDomain;
    private ImageView _imageUser;
    private DocumentsStatAdapter _adapter;
    private RecyclerView _recyclerView;
    private TextView _textAllFilesCount;
    private String _textAllValue;
    private RelativeLayout _stats;
    private NumberFormat _numberFormatter;
    private RequestOptions _options;

    /**
     * Called to do initial creation of a fragment.  This is called after {@link #onAttach(Activity)}.
     *
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Counts are formatted with the grouping of the device locale.
        _numberFormatter = NumberFormat.getNumberInstance(getContext().getResources().getConfiguration().locale);

        float radius = Helper.dpToPx(getResources(), 100); // Image size = 100dp
        int border = (int) (radius * 2);
        _options = new RequestOptions();
        // Avatar requests get a bordered transformation, with the border twice the radius
        // truncated to int.
        _options.transform(new BitmapBorderTransformation(getContext(), radius, border, border));
        // Both the source and the transformed avatar are cached on disk.
        _options.diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Called when a fragment is first attached to its activity.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param activity context
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The application must implement DocumentsStorage and the activity DocumentsControl;
        // otherwise these casts throw ClassCastException.
        DocumentsStorage application = (DocumentsStorage) getActivity().getApplication();
        _documents = application.getDocuments();
        _docsControl = (DocumentsControl) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container,
                false);
        _textName = view.findViewById(R.id.textName);
        _textDomain = view.findViewById(R.id.textNickname);
        _imageUser = view.findViewById(R.id.imageUserImage);

        // Cached user data fills the header at once, before the loader returns the fresh profile.
        VKApeUser user = LocalFilesManager.getInstance(getContext()).getUserInfo();
        if (user != null) {
            _textName.setText(user.first_name);
            _textDomain.setText("@" + user.domain);
        }
        _textDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });
        _imageUser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openProfile();
                return true;
            }
        });

        String[] categoriesTitles = getContext().getResources().getStringArray(R.array.subtab_titles);
        // Created once per view and reused when the stats layout is re-inflated on configuration
        // changes.
        _adapter = new DocumentsStatAdapter(categoriesTitles);

        _stats = view.findViewById(R.id.frame);
        initStats(null);

        // User data
        loadData();
        return view;
    }

    private void openProfile() {
        // The label holds "@domain"; an empty label means no domain is known, as set in
        // onLoadFinished.
        String domain = _textDomain.getText().toString();
        // No domain known
        if (domain.isEmpty())
            return;
        try {
            // substring(1) strips the leading '@', so "@name" opens the page for "name". If no app
            // can handle the link, nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/" + domain.substring(1))));
        } catch (ActivityNotFoundException e) {
            // Can't open
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void updateData(Bundle extras) {
        // _adapter is null until onCreateView, so updates arriving earlier are ignored;
        // onCreateView loads anyway.
        if (_adapter != null)
            loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Old stats views must go before initStats inflates into the same container, or both
        // layouts would stack.
        _stats.removeAllViews();
        super.onConfigurationChanged(config);
        initStats(config);
    }

    private void initStats(Configuration config) {
        int layoutResId;
        // The landscape layout is used only on landscape screens at least 600dp in smallest width.
        // The first call passes null and always gets the default layout.
        if (config == null || config.smallestScreenWidthDp < 600 || config.orientation != Configuration.ORIENTATION_LANDSCAPE)
            layoutResId = R.layout.fragment_account_stats;
        else
            layoutResId = R.layout.fragment_account_stats_land;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // With _stats as root the layout is attached and the container is returned, so the lookups
        // below search the whole container.
        View stats = inflater.inflate(layoutResId, _stats);

        _textAllFilesCount = stats.findViewById(R.id.text_count_all);
        // Restores the last known total after re-inflation. It stays null until a load brings a
        // positive count.
        _textAllFilesCount.setText(_textAllValue);
        _recyclerView = stats.findViewById(R.id.recycler_view);

        int spans = getContext().getResources().getInteger(R.integer.account_stat_recycler_columns);

        // Layout manager
        _layoutManager = new StaggeredGridLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL);
        _recyclerView.setLayoutManager(_layoutManager);

        // Row decorator
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each inflation brings a new RecyclerView, so adding the decoration here does not stack
        // decorations.
        _recyclerView.addItemDecoration(new VerticalGridDecoration(getContext(), R.drawable.divider, spans <= 2));

        _recyclerView.setAdapter(_adapter);
    }

    private void loadData() {
        // Id 1 reuses the existing loader, so onCreateLoader runs only once per loader. forceLoad
        // reloads even when the loader already holds data.
        getLoaderManager().initLoader(1, null, this).forceLoad();
    }

    public void setImage(Drawable drawable) {
        _imageUser.setImageDrawable(drawable);
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<AccountData> onCreateLoader(int id, Bundle args) {
        // The offline flag is read only when the loader is created; later loads keep that value.
        return new AccountTaskLoader(getContext(), _documents, _docsControl.isOffline());
    }

    /**
     * Called when a previously created loader has finished its load.  Note
     * that normally an application is <em>not</em> allowed to commit fragment
     * transactions while in this call, since it can happen after an
     * activity's state is saved.  See {@link FragmentManager#openTransaction()
     * FragmentManager.openTransaction()} for further discussion on this.
     *
     * <p>This function is guaranteed to be called prior to the release of
     * the last data that was supplied for this Loader.  At this point
     * you should remove all use of the old data (since it will be released
     * soon), but should not do your own release of the data since its Loader
     * owns it and will take care of that.  The Loader will take care of
     * management of its data so you don't have to.  In particular:
     *
     * <ul>
     * <li> <p>The Loader will monitor for changes to the data, and report
     * them to you through new calls here.  You should not monitor the
     * data yourself.  For example, if the data is a {@link Cursor}
     * and you place it in a {@link CursorAdapter}, use
     * the {@link CursorAdapter#CursorAdapter(Context,
     * Cursor, int)} constructor <em>without</em> passing
     * in either {@link CursorAdapter#FLAG_AUTO_REQUERY}
     * or {@link CursorAdapter#FLAG_REGISTER_CONTENT_OBSERVER}
     * (that is, use 0 for the flags argument).  This prevents the CursorAdapter
     * from doing its own observing of the Cursor, which is not needed since
     * when a change happens you will get a new Cursor throw another call
     * here.
     * <li> The Loader will release the data once it knows the application
     * is no longer using it.  For example, if the data is
     * a {@link Cursor} from a {@link CursorLoader},
     * you should not call close() on it yourself.  If the Cursor is being placed in a
     * {@link CursorAdapter}, you should use the
     * {@link CursorAdapter#changeCursor(Cursor)}
     * method so that the old Cursor is not closed.
     * </ul>
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<AccountData> loader, AccountData data) {
        if (data != null) {
            VKApeUser user = data.user;
            if (user != null) {
                // Kept as the offline copy that fills the header next time.
                LocalFilesManager.getInstance(getContext()).updateUserInfo(user);
                // The fresh profile replaces the cached first name with the full name.
                _textName.setText(String.format("%s %s", user.first_name, user.last_name));
                // An empty or missing domain clears the label, which turns openProfile into a
                // no-op.
                if (user.domain != null && user.domain.length() > 0)
                    _textDomain.setText("@" + user.domain);
                else
                    _textDomain.setText("");
                Glide.with(getContext()).load(user.photo_200).apply(_options).into(_imageUser);
            }

            if (data.docsCount != null) {
                // The value under key 8 feeds the all-files counter; a zero count keeps the
                // previous text.
                int count = data.docsCount.get(8, 0);
                if (count > 0)
                    _textAllValue = _numberFormatter.format(count);
                _textAllFilesCount.setText(_textAllValue);

                // Removed before handing the array to the adapter, which shows every remaining
                // entry as a row.
                data.docsCount.delete(8);
                _adapter.setData(data.docsCount);
            }
        }
    }

    /**
     * Called when a previously created loader is being reset, and thus
     * making its data unavailable.  The application should at this point
     * remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<AccountData> loader) {
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     *
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     *
     * <p>The default implementation populates the menu with standard system
     * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     *
     * <p>You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     *
     * <p>When you add items to the menu, you can implement the Activity's
     * {@link #onOptionsItemSelected} method to handle them there.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater menu inflater
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_menu, menu);
        // Logout appears only while an access token exists; showMenu applies the same rule.
        VKAccessToken token = VKAccessToken.currentToken();
        MenuItem logout = menu.findItem(R.id.logout);
        logout.setVisible(token != null);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemClick(item);
    }

    public void showMenu(View sender) {
        PopupMenu p = new PopupMenu(getContext(), sender);
        p.setOnMenuItemClickListener(this);
        p.inflate(R.menu.account_menu);
        final VKAccessToken token = VKAccessToken.currentToken();
        MenuItem logout = p.getMenu().findItem(R.id.logout);
        logout.setVisible(token != null);
        p.show();
    }

    /**
     * This hook is called whenever an item in a popup menu is selected. The
     * default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #show()
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.logout:
                DialogFragmentLogout logout = DialogFragmentLogout.newInstance();
                // The target fragment and request code route the dialog's result to
                // onActivityResult here.
                logout.setTargetFragment(this, RESULT_LOGOUT);
                logout.show(getFragmentManager(), "dialog");
                return true;
            case R.id.about:
                DialogFragmentAbout about = DialogFragmentAbout.newInstance();
                // onActivityResult ignores request code 0, so this dialog's result has no effect.
                about.setTargetFragment(this, 0);
                about.show(getFragmentManager(), "dialog");
                return true;
            case R.id.clear_cache:
                ClearCacheTask clearCache = new ClearCacheTask(getContext(), getView());
                clearCache.execute(true);
                return true;
        }
        return false;
    }

    /*
    Receives results from dialogs
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_LOGOUT) {
            // Files are kept unless the dialog sent EXTRA_DELETE_ALL, and even then only with
            // write permission granted.
            boolean deleteFiles = false;
            if (data != null)
                deleteFiles = data.getBooleanExtra(DialogFragmentLogout.EXTRA_DELETE_ALL, false);
            // Only delete files if we have write permissions
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                deleteFiles = false;
            // Do log out
            LocalFilesManager.getInstance(getContext()).logout(deleteFiles);
            // Local data is cleared first, then the SDK session. Recreating last gives the
            // activity a logged-out state.
            VKSdk.logout();//logout from vk sdk
            // The SDK tells no token tracker on logout, so the user data stored in the application
            // is cleared here.
            ((MainApplication) getActivity().getApplication()).logout();
            // Recreate main activity
            getActivity().recreate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Per-category counts. Row i shows titles[i + 1] and the count stored under key i, so
     * titles[0] is never shown. With 4 titles, rows 0 to 2 are bound and any later rows keep their
     * inflated text.
     */
    public class DocumentsStatAdapter extends RecyclerView.Adapter<DocumentsStatAdapter.ViewHolder> {

        private String[] titles;
        private SparseIntArray itemsData;

        public DocumentsStatAdapter(String[] titles) {
            this.titles = titles;
            itemsData = new SparseIntArray();
        }

        public void setData(SparseIntArray data) {
            // Keeps the array passed in, the same instance the loader returned.
            itemsData = data;
            notifyDataSetChanged();
        }

        @Override
        public DocumentsStatAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_acount_stat, viewGroup, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            if (i >= titles.length - 1)
                return;
            viewHolder.text.setText(titles[i + 1]);
            viewHolder.textCount.setText(_numberFormatter.format(itemsData.get(i)));
        }

        @Override
        public int getItemCount() {
            // The row count follows the data, not the number of titles.
            return itemsData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView text;
            public TextView textCount;

            public ViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                text = itemLayoutView.findViewById(R.id.text_category);
                textCount = itemLayoutView.findViewById(R.id.text_count);
            }
        }
    }
}
