/*
 * Shows the signed-in user's friends in an endlessly paged list and sends a set of documents to
 * the friends the user picks. getFriends decides whether a load continues the current results or
 * starts over, then runs a LoadFriendsTask that requests the next page of friends from the current
 * offset. Each page is merged into the adapter without duplicates. A tap on a friend goes through
 * onSelect, and a confirmed multi-selection goes through the action mode callback; both end in
 * askConfirm, which asks the user and then hands the documents to ShareSender.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.ShareSender;
import com.lorledex.vkdrive.ui.CircularActivity;
import com.lorledex.vkdrive.ui.PickFriendActivity;
import com.lorledex.vkdrive.ui.adapter.FriendsListAdapter;
import com.lorledex.vkdrive.vkapi_extended.VKApeConstants;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.lorledex.vkdrive.vkapi_extended.VKApeFriends;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.lorledex.vkdrive.vkapi_extended.VKApeUsers;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;

import java.util.ArrayList;
import java.util.HashSet;

public class
PickFriendFragment extends Fragment
implements SwipeRefreshLayout.OnRefreshListener, FriendsListAdapter.AdapterShareListener<VKApeUser>
{
    /**
     * The last query passed to getFriends; null means the plain friends list rather than a search,
     * and load-more repeats it.
     */
    private String _previousSearch = null;
    /**
     * 0 means no friend list is chosen; a positive value is sent as the list id when no search is
     * active.
     */
    private int _listId = 0;
    /**
     * Compared with _listId to detect a switch of friend list, which resets the loaded results;
     * -1, which no list has, makes the next load start over.
     */
    private int _listIdPrev = 0;
    /**
     * The latest load; kept so a running load can be left alone or cancelled when the results it
     * feeds are replaced.
     */
    private LoadFriendsTask _loadTask;
    private LinearLayoutManager _layoutManager;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private FriendsListAdapter _adapter;
    private RecyclerView _recyclerView;
    /**
     * Ids already added to the adapter, so a friend returned again on a later page is not shown
     * twice.
     */
    private HashSet<Integer> _hashFriendsIds;
    /**
     * Document ids taken from the arguments; prepareDocuments resolves them on each send.
     */
    private ArrayList<Integer> _docs;
    /**
     * Non-null only while the multi-select action bar is shown; onDestroyActionMode resets it.
     */
    private ActionMode actionMode;

    public static final int SEND_UNABLE_NOPE = 0;
    public static final int SEND_UNABLE_STILL_UPLOADING = 1;
    /**
     * Volatile so a value written by setSendUnable from another thread is seen by onSelect and the
     * action mode callback.
     */
    private volatile int _sendUnable = 0;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView starts the first load that fills it.
        _hashFriendsIds = new HashSet<>();
    }

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // The Bundle must carry EXTRA_DOCS; these ids are what prepareDocuments turns into
        // documents to send.
        _docs = args.getIntegerArrayList(PickFriendActivity.EXTRA_DOCS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_pick_file, container, false);
        _recyclerView = v.findViewById(R.id.recycler_view);
        _swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        _swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        _swipeRefreshLayout.setOnRefreshListener(this);

        _layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _layoutManager.setSmoothScrollbarEnabled(true);
        _recyclerView.setLayoutManager(_layoutManager);
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setItemAnimator(null);

        _adapter = new FriendsListAdapter(getContext(), _recyclerView, this);
        _recyclerView.setAdapter(_adapter);
        // First load: _previousSearch is null and both list ids are 0, so reset is false and the
        // load starts at the adapter's current offset.
        getFriends(null);

        _adapter.setOnLoadMoreListener(new FriendsListAdapter.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Repeats the last query, so reset stays false and the next page continues from
                // the current offset.
                getFriends(_previousSearch);
            }
        });

        return v;
    }

    private void getFriends(String query)
    {
        // Example: after a search for "an", a call with null (plain list) or "ann" sets reset, and
        // so does a changed _listId; a second "an" does not.
        boolean reset = (query == null && _previousSearch != null) || (query != null && !query.equals(_previousSearch))
                || _listIdPrev != _listId;
        if (_loadTask != null)
        {
            // a load of the same results is still running: let it finish instead of starting
            // another one
            if (!reset && _loadTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                // Releases the adapter's loading state, since this call starts no load that would
                // release it.
                _adapter.setLoaded();
                return;
            }

            // A cancelled task drops the reply to its request.
            _loadTask.cancel(true);
        }

        if (reset)
        {
            // Emptied on the UI thread, where the list reads it, and before the parameters are
            // built, because the offset is the adapter's current count, so a new search starts
            // at offset 0.
            _adapter.clear();
            _adapter.setEndlessDone(false);
            _hashFriendsIds.clear();
        }

        // Recorded before the task starts so the next getFriends compares against this request.
        _previousSearch = query;
        _listIdPrev = _listId;
        _loadTask = new LoadFriendsTask();
        _loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    private class LoadFriendsTask extends AsyncTask<String, Boolean, Void>
    {
        /**
         * Page size; a reply shorter than this ends endless loading. For 120 friends, loads at
         * offsets 0, 50 and 100 return 50, 50 and 20, and the third ends paging.
         */
        private final int LOAD_COUNT = 50;

        @Override
        protected Void doInBackground(String... args)
        {
            VKAccessToken curToken = VKAccessToken.currentToken();
            // With no signed-in user nothing is requested and no progress is published.
            if (curToken == null)
                return null;

            String query = args.length > 0 ? args[0] : null;
            VKRequest request;
            VKParameters parameters = VKParameters.from("user_id", curToken.userId,
                    "count", LOAD_COUNT,
                    "offset", _adapter.getFriendsCount(),
                    "fields", TextUtils.join(",", new String[]{
                            "online", "online_mobile",
                            "photo_50", "last_seen",
                            "sex"
                    }));

            if (query != null)
            {
                // A search ignores _listId; only the plain friends list can be narrowed to a list.
                request = VKApeFriends.getInstance().search(parameters);
                request.addExtraParameter(VKApeConstants.Q, query);
                request.addExtraParameter(VKApeConstants.ORDER, VKApeFriends.Constants.HINTS);
            } else
            {
                request = VKApeFriends.getInstance().get(parameters);
                // A chosen list is ordered by name; the whole friends list and searches use the
                // hints order.
                if (_listId > 0)
                {
                    request.addExtraParameter(VKApeConstants.LIST_ID, String.valueOf(_listId));
                    request.addExtraParameter(VKApeConstants.ORDER, VKApeFriends.Constants.NAME);
                } else
                    request.addExtraParameter(VKApeConstants.ORDER, VKApeFriends.Constants.HINTS);
            }
            request.executeWithListener(new VKRequest.VKRequestListener()
            {
                @Override
                public void onComplete(VKResponse response)
                {
                    super.onComplete(response);
                    // The reply to a request that a newer search or list replaced is dropped.
                    if (isCancelled())
                        return;
                    VKList<VKApeUser> list = (VKList<VKApeUser>) response.parsedModel;
                    // Marked done before setLoaded so the adapter does not ask for another page
                    // after a short reply.
                    if (list.size() < LOAD_COUNT)
                        _adapter.setEndlessDone(true);
                    _adapter.setLoaded();
                    for (VKApeUser user : list)
                    {
                        // Skips ids already shown; without this, a friend seen on two pages would
                        // appear twice.
                        if (!_hashFriendsIds.contains(user.id))
                        {
                            _hashFriendsIds.add(user.id);
                            _adapter.addItemNotNotify(user);
                        }
                    }
                    // The adapter was filled without notifications; onProgressUpdate refreshes the
                    // list once per page.
                    publishProgress(true);
                }

                @Override
                public void onError(VKError error)
                {
                    super.onError(error);
                    // false reports failure, so the list is not redrawn but the refresh spinner
                    // still stops.
                    publishProgress(false);
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values)
        {
            super.onProgressUpdate(values);
            // values[0] is true only after a successful page.
            if (values[0])
                _adapter.notifyDataSetChanged();
            _swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh()
    {
        // A pull starts the same search or list over, so the friends shown and their statuses
        // are read again.
        _listIdPrev = -1;
        getFriends(_previousSearch);
    }

    public void searchFriend(String query, boolean force)
    {
        // An empty query becomes null, so clearing the search text goes back to the plain friends
        // list and resets the results.
        getFriends(query.length() > 0 ? query : null);
    }

    public void setSendUnable(int sendUnable)
    {
        _sendUnable = sendUnable;
    }

    /**
     * Takes a friend list id; the changed _listId makes getFriends reset the results and load from
     * offset 0.
     */
    public void setFriendsList(int listId)
    {
        _listId = listId;
        getFriends(_previousSearch);
    }

    /**
     * Called for one chosen friend. Sending is refused with a message while _sendUnable is set.
     * Otherwise, it asks for confirmation to send the documents resolved from _docs.
     */
    @Override
    public void onSelect(final VKApeUser user)
    {
        if (_sendUnable != SEND_UNABLE_NOPE)
        {
            int messageId = 0;
            if (_sendUnable == SEND_UNABLE_STILL_UPLOADING)
                messageId = R.string.error_cant_send_uploading;

            // A block reason with no message returns without showing anything.
            if (messageId == 0)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogStyle);
            builder.setMessage(getResources().getString(messageId));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
            return;
        }

        final ArrayList<VKApeDocument> documents = prepareDocuments();
        // Nothing to send when none of the ids resolve to a document, so no request or dialog
        // follows.
        if (documents.size() <= 0)
            return;

        // request the user's name in dative case for the confirmation message
        VKRequest request = VKApeUsers.getInstance().get(VKParameters.from("user_ids", String.valueOf(user.id),
                "name_case", "dat"));
        request.executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);
                VKList<VKApeUser> users = (VKList<VKApeUser>) response.parsedModel;
                // An empty reply ends the send silently.
                if (users.size() <= 0)
                    return;
                ArrayList<VKApeUser> list = new ArrayList<>();
                list.add(users.get(0));
                askConfirm(list, documents);
            }

            @Override
            public void onError(VKError error)
            {
                super.onError(error);
                ArrayList<VKApeUser> list = new ArrayList<>();
                list.add(user);
                askConfirm(list, documents);
            }
        });
    }

    @Override
    public void setActionMode(int count)
    {
        // count is the number of selected friends; 0 ends the action mode, and onDestroyActionMode
        // then clears the selection.
        if (count > 0)
        {
            if (actionMode == null)
            {
                // First selection opens the action bar. The keyboard is hidden and the activity's
                // focus cleared so the search field does not stay active behind it.
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(callback);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                ((PickFriendActivity)getActivity()).clearFocus();
            }

            // The title shows the current count, for example "3" after the third friend is
            // selected.
            actionMode.setTitle(String.valueOf(count));
        } else {
            if (actionMode != null)
                actionMode.finish();
        }
    }

    /**
     * Builds the confirmation text from the recipients and the document count. On yes it passes
     * both to ShareSender and closes the activity; on no it leaves the selection in place.
     */
    private void askConfirm(ArrayList<VKApeUser> users, final ArrayList<VKApeDocument> documents)
    {
        String firstName, lastName;
        if (users.size() == 1)
        {
            firstName = users.get(0).first_name;
            lastName = users.get(0).last_name;
        } else
        if (users.size() > 1)
        {
            // For several friends, the two name slots are filled with plural phrases for the count
            // instead of a name.
            firstName = getResources().getQuantityString(R.plurals.to_friends_count, users.size(), users.size());
            lastName = getResources().getQuantityString(R.plurals.to_friends, users.size());
        } else
            return;
        final ArrayList<VKApeUser> users_final = users;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogStyle);
        // Chosen by document count; the arguments are the count followed by the two name parts, so
        // one document to one friend reads with the friend's own names.
        builder.setMessage(getResources().getQuantityString(R.plurals.send_docs_ask,
                documents.size(), documents.size(), firstName, lastName));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The activity is closed right after handing off, so nothing here waits for the
                // send to finish.
                ShareSender.getInstance((DocumentsStorage)getActivity().getApplication()).sendDocs(getContext(), users_final, documents);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getActivity().finishAfterTransition();
                else
                    getActivity().finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        builder.show();
    }

    /**
     * Resolves each id in _docs, first in the storage's documents and then in its global-search
     * results. Ids found in neither place, and items without a document, are skipped, so the
     * result can be shorter than _docs or empty.
     */
    private ArrayList<VKApeDocument> prepareDocuments()
    {
        ArrayList<VKApeDocument> documents = new ArrayList<>();
        for (Integer i : _docs)
        {
            DocumentItem item = ((DocumentsStorage)getActivity().getApplication()).getDocuments().get(i);
            if (item == null)
                item = ((DocumentsStorage)getActivity().getApplication()).getDocumentsGlobalSearch().get(i);
            if (item != null && item.getDoc() != null)
                documents.add(item.getDoc());
        }
        return documents;
    }

    /**
     * Drives the multi-select action bar: the status bar darkens while it is open, and closing it
     * deselects everyone.
     */
    private ActionMode.Callback callback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.pick_friend_multi, menu);
            if (getActivity() instanceof CircularActivity)
                ((CircularActivity)getActivity()).colorStatusBarDark();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // false means the menu is not changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.pick_all:
                    selectAll();
                    return true;
                case R.id.pick_confirm:
                    // The adapter's current selection; the action bar exists only while this is
                    // non-empty.
                    ArrayList<VKApeUser> list = _adapter.getSelectedList();
                    // A single friend, or any pick while sending is blocked, goes through
                    // onSelect, which runs the upload check and the dative name lookup; several
                    // go straight to askConfirm.
                    if (list.size() == 1 || _sendUnable != SEND_UNABLE_NOPE)
                        onSelect(list.get(0));
                    else
                        askConfirm(list, prepareDocuments());
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so the next selection starts a new action mode instead of reusing a
            // finished one.
            actionMode = null;
            _adapter.deselectAll();
            if (getActivity() instanceof CircularActivity)
                ((CircularActivity)getActivity()).colorStatusBarNormal();
        }
    };

    /**
     * Selects every friend in the adapter. On the plain friends list with no chosen list and no
     * search it asks first; inside a list or a search it selects at once.
     */
    public void selectAll()
    {
        if (_listId == 0 && _previousSearch == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogStyle);
            builder.setMessage(getContext().getString(R.string.select_all_ask));
            builder.setPositiveButton(R.string.select_all, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    _adapter.selectAll();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });
            builder.show();
        } else
            _adapter.selectAll();
    }
}
