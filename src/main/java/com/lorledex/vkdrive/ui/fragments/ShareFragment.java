/*
 * Shows the history of document shares as a list, with one row per share: who or which app
 * received it, when, and the documents sent. A loader reads the history, and onLoadFinished hands
 * it to the nested adapter. getUsersInfo then asks the VK API for the names and avatars of user
 * recipients and for any documents missing from the application's shared document map. After each
 * reply the rows are redrawn. Tapping a recipient icon filters the list to that destination. The
 * rounded notification or Back removes the filter, and a popup menu clears the whole history or
 * removes one entry.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.data.ShareItem;
import com.lorledex.vkdrive.data.ShareTaskLoader;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.MainActivity;
import com.lorledex.vkdrive.ui.adapter.DocsListAdapter;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.lorledex.vkdrive.view.LinearManagerPreHeight;
import com.lorledex.vkdrive.view.RoundedNotification;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocs;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;

/**
 * The fragment is the loader callback and the popup-menu listener. The adapter, _destination and
 * _currentItem are shared between those callbacks and the row click handlers.
 */
public class ShareFragment extends MainBaseFragment implements  PopupMenu.OnMenuItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<ShareItem>> {
    private LinearLayoutManager _layoutManager;
    private ShareHistoryAdapter _adapter;
    private View _viewEmpty;
    private PackageManager _packageManager;

    private RecyclerView _recyclerView;
    private BitmapBorderTransformation _borderTransformation;
    private RequestOptions _options;

    private LocalFilesManager _localManager;

    /**
     * Cache of users fetched from the VK API, keyed by user id. It fills in the background and is
     * never cleared, so later loads skip users already fetched.
     */
    private SparseArray<VKApiUser> _usersInfo;
    /**
     * The application-wide document map from DocumentsStorage, keyed by document id. Documents
     * fetched here are added to it, so every DocsListAdapter reading the same storage sees them.
     */
    private SparseArray<DocumentItem> _documents;
    /**
     * The entry whose row menu was opened last. The remove-entry menu action acts on it.
     */
    private ShareItem _currentItem;

    /**
     * The destination the list is currently filtered to, or null when the full history is shown.
     */
    private String _destination;

    private DocumentsControl _docsControl;
    private DocumentManager _documentManager;

    private boolean _isOffline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        _packageManager = context.getPackageManager();
        Resources resources = context.getResources();

        // Sizes for the avatar transformation: radius from 52 and width from 104. Both go through
        // Helper.dpToPx.
        float radius = Helper.dpToPx(resources, 26 * 2);
        // The border width is 2 dp. The dp values are converted to pixels against the current
        // display metrics.
        int borderWidth = (int)Helper.dpToPx(resources, 2);
        int width = (int)Helper.dpToPx(resources, 52*2);

        _localManager = LocalFilesManager.getInstance(context);
        int resBorderColor;
        // From API 23 the color is resolved against the theme, which the older overload cannot do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resBorderColor = resources.getColor(R.color.colorBackground, getContext().getTheme());
        } else {
            //noinspection deprecation
            resBorderColor = resources.getColor(R.color.colorBackground);
        }
        // Shared by every avatar load. The placeholder shows while a load runs and also when it
        // fails, and both the original and transformed images go to the disk cache.
        _options = new RequestOptions();
        _options.transform(new BitmapBorderTransformation(context, borderWidth, radius, resBorderColor, width));
        _options.placeholder(R.drawable.ic_user_placeholder);
        _options.error(R.drawable.ic_user_placeholder);
        _options.diskCacheStrategy(DiskCacheStrategy.ALL);

        _localManager = LocalFilesManager.getInstance(context);
        _usersInfo = new SparseArray<>();
        // The casts require an application implementing DocumentsStorage and an activity
        // implementing DocumentsControl. Otherwise they throw ClassCastException here.
        _documents = ((DocumentsStorage)getActivity().getApplication()).getDocuments();
        _docsControl = (DocumentsControl)getActivity();
        _documentManager = _docsControl.getDocumentManager();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void updateData(Bundle bundle) {
        // A null bundle or the refresh flag only rebinds the rows already loaded, for example
        // after document state changes. Any other bundle reloads the history from storage.
        if (bundle == null || bundle.getBoolean(EXTRA_REFRESH, false)) {
            if (_adapter != null)
                _adapter.notifyDataSetChanged();
            return;
        }

        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_share, container, false);
        _viewEmpty = view.findViewById(R.id.empty_image);
        _recyclerView = view.findViewById(R.id.recycler_view);
        _layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _layoutManager.setSmoothScrollbarEnabled(true);
        _recyclerView.setLayoutManager(_layoutManager);
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter exists only from here on. updateEmptyView and the filter calls dereference
        // it.
        _adapter = new ShareHistoryAdapter();
        _recyclerView.setAdapter(_adapter);
        updateEmptyView();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // The reloaded list keeps a filter chosen earlier (onLoadFinished applies it again).
            // Reapplying _destination shows its notification again.
            loadData();
            startShareUserHistory(_destination);
        }
    }

    private void updateEmptyView() {
        // The empty image stays visible while the list, or the filtered part of it, has no rows.
        if (_adapter.getItemCount() <= 0) {
            _viewEmpty.setVisibility(View.VISIBLE);
        } else {
            _viewEmpty.setVisibility(View.GONE);
        }
    }

    private void loadData() {
        // initLoader reuses loader 1 if it already exists and would return its old result.
        // forceLoad makes it read the history again on every call.
        getLoaderManager().initLoader(1, null, this).forceLoad();
    }

    @Override
    public Loader<ArrayList<ShareItem>> onCreateLoader(int id, Bundle args) {
        return new ShareTaskLoader(getContext(), _documents, _localManager);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ShareItem>> loader, ArrayList<ShareItem> data) {
        // The adapter keeps this list object itself, so a later filterData removes entries from
        // the loader's result directly.
        _adapter.updateData(data);
        updateEmptyView();
        // This runs before the filter is applied again, so recipients and documents of entries
        // about to be hidden are requested too.
        getUsersInfo();
        // A filter chosen earlier is applied to the reloaded history too.
        if (_destination != null) {
            _adapter.filterData(_destination);
            updateEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ShareItem>> loader) {

    }

    /**
     * Builds the requests that fill in missing data for the loaded history. It covers user names
     * and avatars for user entries whose user is not cached yet, and document entries for ids
     * not present in the shared documents list. The documents request is sent only after the user
     * requests finish, so it is never run in parallel with them.
     */
    private void getUsersInfo() {
        // Собираем id для доков и id юзеров

        final StringBuilder listUsers = new StringBuilder();
        final StringBuilder listDocs = new StringBuilder();
        final ArrayList<VKRequest> batchRequestsUsers = new ArrayList<>();
        int userIndex = 0;
        int batch = 0;

        ArrayList<ShareItem> shareItems = _adapter.getData();
        for (ShareItem item: shareItems) {
            if (item.getType() == ShareItem.TYPE_USER) {
                if (item.getUserId() > 0) {
                    if (_usersInfo.get(item.getUserId()) == null) {
                        userIndex++;

                        // userIndex starts at 1, so batch 0 closes when userIndex is 99, since
                        // (99+1)/100 = 1 > 0. It holds 99 ids, and each later batch holds 100; for
                        // example, ids 100 to 199 form batch 1. A new users.get request is created
                        // whenever the batch number passes the last request made.
                        batch = userIndex / 100;
                        if (batchRequestsUsers.size() <= batch)
                            batchRequestsUsers.add(VKApi.users().get(VKParameters.from("fields", "photo_50")));

                        // The destination string is sent as the user id, while the cache check
                        // uses getUserId.
                        listUsers.append(item.getDestination());
                        listUsers.append(',');

                        // Если началась новая пачка
                        if ((userIndex + 1) / 100 > batch) {
                            // Убираем запятую у прошлой
                            listUsers.deleteCharAt(listUsers.length() - 1);
                            batchRequestsUsers.get(batch).addExtraParameter("user_ids", listUsers.toString());
                            listUsers.setLength(0);
                        }
                    }
                }
            }

            for (ShareItem.DocShortInfo info : item.getDocsInfos()) {
                if (_documents.get(info.docId) == null) {
                    // Documents are addressed as ownerId_docId, comma-separated. Only ids not yet
                    // in the shared map are listed.
                    listDocs.append(info.ownerId);
                    listDocs.append('_');
                    listDocs.append(info.docId);
                    listDocs.append(',');
                }
            }
        }

        if (batchRequestsUsers.size() > 0) {
            // The last, partly filled batch gets its ids here. If the count ended exactly on a
            // batch boundary the buffer is empty, and the last request already holds its ids from
            // inside the loop.
            if (listUsers.length() > 0) {
                listUsers.deleteCharAt(listUsers.length() - 1);
                batchRequestsUsers.get(batchRequestsUsers.size() - 1).addExtraParameter("user_ids", listUsers.toString());
            }

            VKRequest[] arrUsersRequests = new VKRequest[batchRequestsUsers.size()];
            batchRequestsUsers.toArray(arrUsersRequests);

            if (arrUsersRequests.length > 0) {
                // Выполняем запросы на получение информации о пользователях
                VKBatchRequest batchUsersGetRequest = new VKBatchRequest(arrUsersRequests);
                batchUsersGetRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onComplete(VKResponse[] responses) {
                        super.onComplete(responses);

                        // Each response in the batch belongs to one users.get request and is cast
                        // to a user list. Every user is cached by id, and the redraw then swaps
                        // titles for names and avatars.
                        for (VKResponse response : responses) {
                            VKList<VKApiUser> users = (VKList<VKApiUser>) response.parsedModel;
                            for (VKApiUser user : users) {
                                _usersInfo.put(user.id, user);
                            }
                        }
                        _adapter.notifyDataSetChanged();
                        requestDocs(listDocs);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        // The document request is sent even when the user lookup fails, so
                        // documents still appear.
                        requestDocs(listDocs);
                    }
                });
            }

        } else {
            requestDocs(listDocs);
        }



    }

    private void requestDocs(StringBuilder listDocs) {
        // Nothing is sent when every document is already known. The trailing comma is stripped in
        // place, so this must run only once per built list.
        if (listDocs.length() > 0) {
            listDocs.deleteCharAt(listDocs.length() - 1);

            VKApeDocs.getInstance().getByIdParametrized(listDocs.toString()).executeWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // Парсим ответ
                    VKList<VKApeDocument> docsRes = (VKList<VKApeDocument>)response.parsedModel;

                    DocumentItem item;

                    // A document already in the shared map keeps its existing item. A new one is
                    // marked as not the user's own, and its local path is taken from the local
                    // files manager.
                    for (VKApeDocument doc : docsRes) {
                        // Достаем из общего списка
                        item = _documents.get(doc.id);
                        if (item == null) {
                            item = new DocumentItem(doc);
                            item.setMy(false);
                            item.setLocalPath(_localManager.getFilePath(doc.id));
                        }

                        _documents.put(doc.id, item);
                    }

                    // Обновляем адаптер
                    _adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);


                }
            });
        }

    }



    public void showMenu(View view) {
        // The popup is anchored to the tapped menu icon. Its choices come back through
        // onMenuItemClick.
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.share_history_item);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_history_share: {
                // The history is cleared in local storage and in the adapter, so it stays empty
                // after the next load too.
                _localManager.clearShareHistory();
                _adapter.clear();
                updateEmptyView();
                return true;
            }
            case R.id.remove_share_history_item: {
                // _currentItem is the entry whose menu icon was tapped last, set in the row click
                // handler before the menu opens.
                _localManager.removeShareHistory(_currentItem.getId());
                _adapter.removeShare(_currentItem);
                updateEmptyView();
                return true;
            }
            default:
                return false;
        }
    }

    public class ShareHistoryAdapter extends RecyclerView.Adapter<ShareHistoryAdapter.ViewHolder> {
        /**
         * The rows currently shown; while a filter is active, this is only the matching part.
         */
        private ArrayList<ShareItem> itemsData = new ArrayList<>();
        /**
         * A copy of the whole list taken when a filter hid at least one row, used to restore the
         * rows when the filter is cleared.
         */
        private ArrayList<ShareItem> itemsDataFull;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconDest;
            public TextView textDest;
            public TextView textDate;
            public ImageView iconMenu;
            public RecyclerView recyclerView;
            public DocsListAdapter docsListAdapter;

            public ViewHolder(View v) {
                super(v);
                iconDest = v.findViewById(R.id.imageView_destination);
                textDest = v.findViewById(R.id.textView_destination);
                textDate = v.findViewById(R.id.textView_date);
                iconMenu= v.findViewById(R.id.imageView_menu);

                recyclerView = v.findViewById(R.id.recycler_share_history);
                // Each row owns a nested vertical document list. Nested scrolling is off, so
                // scrolling moves the outer history list.
                LinearManagerPreHeight layoutManager = new LinearManagerPreHeight(getContext(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);

                // The row's documents are read from the application's DocumentsStorage. The
                // activity must also implement DocumentShareListener for the cast to succeed.
                docsListAdapter = new DocsListAdapter(ShareFragment.this, (DocumentsStorage)getActivity().getApplication(), _docsControl, _documentManager, recyclerView, false);
                docsListAdapter.setShareListener((DocsListAdapter.DocumentShareListener)getActivity());

                recyclerView.setAdapter(docsListAdapter);
            }
        }

        public void updateData(ArrayList<ShareItem> items) {
            itemsData = items;
            notifyDataSetChanged();
        }

        public ArrayList<ShareItem> getData() {
            return itemsData;
        }

        public void filterData(String dest) {
            if (dest != null) {
                ArrayList<ShareItem> hiddenData = new ArrayList<>();
                // Проходимся с конца, так проще удалять по индексу
                for (int i = itemsData.size() - 1; i >= 0; i--) {
                    if (!dest.equals(itemsData.get(i).getDestination())) {
                        hiddenData.add(itemsData.get(i));
                        notifyItemRemoved(i);
                    }
                }
                // The full copy is taken only when something is hidden and before the removal, so
                // it holds every row.
                if (hiddenData.size() > 0) {
                    itemsDataFull = new ArrayList<>();
                    for (ShareItem item : itemsData)
                        itemsDataFull.add(item);

                    itemsData.removeAll(hiddenData);
                }
            } else {
                // Если есть сохраненный, то показываем его
                if ((itemsDataFull != null) && (itemsData.size() < itemsDataFull.size()) && (_destination != null)) {
                    itemsData = new ArrayList<>();
                    for (int i = 0; i < itemsDataFull.size(); i++) {
                        itemsData.add(itemsDataFull.get(i));
                        if (!_destination.equals(itemsDataFull.get(i).getDestination())) {
                            notifyItemInserted(i);
                        }
                    }
                }
            }
        }

        public void clear() {
            // The count is taken before clearing, so the removed-range notice covers every old
            // row.
            final int size = getItemCount();
            itemsData.clear();
            // The whole history is gone, so clearing a filter has nothing to restore.
            itemsDataFull = null;
            notifyItemRangeRemoved(0, size);
        }

        public void removeShare(ShareItem item) {
            // The position is looked up with equals. An entry that is not visible is dropped from
            // the saved copy only, with no notice.
            int pos = itemsData.indexOf(item);
            // The entry leaves the copy that clearing a filter restores, too.
            if (itemsDataFull != null) itemsDataFull.remove(item);
            if (pos >= 0) {
                itemsData.remove(pos);
                notifyItemRemoved(pos);
            }

        }

        @Override
        public ShareFragment.ShareHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_history, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ShareItem item = itemsData.get(position);
            VKApiUser destUser;
            switch (item.getType()) {
                case ShareItem.TYPE_USER: {
                    // Until the user lookup finishes, the stored title and the placeholder are
                    // shown. The redraw after the lookup fills in the name and avatar.
                    destUser = _usersInfo.get(item.getUserId());
                    if (destUser != null) {
                        holder.textDest.setText(String.format("%s %s", destUser.first_name, destUser.last_name));
                        Glide.with(getContext()).load(destUser.photo_50).apply(_options).into(holder.iconDest);
                    } else {
                        holder.textDest.setText(item.getDestinationTitle());
                        // A recycled row would keep the avatar of the user it showed before.
                        Glide.with(getContext()).clear(holder.iconDest);
                        holder.iconDest.setImageResource(R.drawable.ic_user_placeholder);
                    }
                    break;
                }
                case ShareItem.TYPE_EXTERNAL: {
                    // A user's avatar still loading into a recycled row would replace the app icon.
                    Glide.with(getContext()).clear(holder.iconDest);
                    try {
                        // For an external share the destination is a package name. If the
                        // package is not installed, the stored title is shown instead.
                        Drawable icon = _packageManager.getApplicationIcon(item.getDestination());
                        holder.iconDest.setImageDrawable(icon);

                        ApplicationInfo appInfo = _packageManager.getApplicationInfo(item.getDestination(), 0);
                        // An ApplicationInfo is required before a label can be read. The exception
                        // sends this case to the fallback, which shows the stored title and the
                        // default activity icon.
                        if (appInfo == null)
                            throw new PackageManager.NameNotFoundException();

                        String title = _packageManager.getApplicationLabel(appInfo).toString();
                        holder.textDest.setText(title);
                    } catch (PackageManager.NameNotFoundException e) {
                        holder.textDest.setText(item.getDestinationTitle());
                        holder.iconDest.setImageDrawable(_packageManager.getDefaultActivityIcon());
                    }
                    break;
                }
            }
            // Обработчики нажатий
            holder.iconDest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Filters the list to this row's destination, which shows the filter
                    // notification.
                    startShareUserHistory(item.getDestination());
                }
            });
            holder.iconMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped entry is remembered so the menu action knows which entry to
                    // remove.
                    _currentItem = item;
                    showMenu(view);
                }
            });
            // Дата и тд
            holder.textDate.setText(Helper.getDateHumanRelativeDay(item.getDate()));

            // Устанавливаем id доков в список
            holder.docsListAdapter.setDocs(item.getDocsIds());
            holder.docsListAdapter.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return itemsData.size();
        }
    }

    public void startShareUserHistory(String userDest) {
        // _roundedType is a field of the base class, left null when the filter is cleared. Order
        // matters here: filterData runs before _destination changes, because restoring the list
        // needs the old filter to tell which rows were hidden.
        _roundedType = null;
        if (userDest != null) {
            _roundedType = RoundedNotification.Type.SHARE_FILTERED;
        }
        ((MainActivity)getActivity()).showRoundedNotification(_roundedType);
        _adapter.filterData(userDest);
        _destination = userDest;
    }

    @Override
    public void onRoundedNotificationClicked(RoundedNotification.Type type) {
        // Tapping the filter notification removes the filter.
        if (type == RoundedNotification.Type.SHARE_FILTERED) {
            startShareUserHistory(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to remove an active filter. Returning false lets the caller handle
        // Back as usual.
        if (_destination != null) {
            startShareUserHistory(null);
            return true;
        }
        return false;
    }
}
