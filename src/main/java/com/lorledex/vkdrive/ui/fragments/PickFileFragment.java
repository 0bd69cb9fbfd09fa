/*
 * Lists files for picking in a RecyclerView whose PickFileAdapter holds the listing and the
 * selection and reports back to this fragment. A tap picks one file at once. Selecting several
 * opens an action mode titled with the selection count and confirmed through a menu item. The
 * listing reloads on resume, on swipe to refresh, and when storage media is mounted or removed,
 * through a receiver that is registered only while the fragment is resumed.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.ui.PickFileActivity;
import com.lorledex.vkdrive.ui.adapter.FriendsListAdapter;
import com.lorledex.vkdrive.ui.adapter.PickFileAdapter;

import java.util.ArrayList;

/**
 * File picker list. A single pick goes through onSelect and multiple picks through the action
 * mode. Both return paths under EXTRA_FILES with RESULT_OK and then call circularHide.
 */
public class PickFileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FriendsListAdapter.AdapterShareListener<String>{

    private RecyclerView _recyclerView;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private LinearLayoutManager _layoutManager;

    private PickFileAdapter _adapter;

    /**
     * Reloads the current listing when a media broadcast arrives, and ignores broadcasts that come
     * before the adapter exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.updateCurrent();
            } else {
                return;
            }
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_file, container, false);
        _recyclerView = view.findViewById(R.id.recycler_view);

        Context context = getContext();
        _swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        _swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        _swipeRefreshLayout.setOnRefreshListener(this);

        _layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        _layoutManager.setSmoothScrollbarEnabled(true);
        _recyclerView.setLayoutManager(_layoutManager);
        _recyclerView.setHasFixedSize(true);

        _recyclerView.setItemAnimator(null);

        // The host activity must implement PickFileAdapter.FilePathListener, or this cast throws
        // ClassCastException.
        _adapter = new PickFileAdapter(getContext(), this, (PickFileAdapter.FilePathListener) getActivity());
        _recyclerView.setAdapter(_adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume shows changes made while the picker was in the background.
        if(_adapter != null){
            _adapter.updateCurrent();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data URI, and a filter with these actions but no data
        // scheme would not match them.
        filter.addDataScheme("file");

        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with the register call in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onRefresh() {
        _adapter.updateCurrent();

        _swipeRefreshLayout.setRefreshing(false);
    }

    public boolean onBackPressed(){
        if ((_adapter != null) && _adapter.onBackPressed())
            return true;

        return false;
    }

    @Override
    public void onSelect(@NonNull String data) {
        ArrayList<String> selectedFiles = new ArrayList<>();
        selectedFiles.add(data);

        final Intent intent = new Intent();
        intent.putStringArrayListExtra(PickFileActivity.EXTRA_FILES, selectedFiles);

        getActivity().setResult(Activity.RESULT_OK, intent);

        ((PickFileActivity) getActivity()).circularHide();
    }

    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.pick_file_multi, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.pick_confirm:
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(PickFileActivity.EXTRA_FILES, _adapter.getSelectedList());

                    getActivity().setResult(Activity.RESULT_OK, intent);

                    ((PickFileActivity) getActivity()).circularHide();
                    break;
                default:
                    // Unknown items return false so the action mode does not treat them as
                    // handled.
                    return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next selection start a new action mode; deselectAll also
            // clears the selection when the user closes the mode with back or its close button.
            _actionMode = null;

            _adapter.deselectAll();
        }
    };

    private ActionMode _actionMode;

    @Override
    public void setActionMode(int count){
        if(count > 0){
            if(_actionMode == null){
                _actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(callback);
            }

            _actionMode.setTitle(String.valueOf(count));
        }else{
            if(_actionMode != null){
                _actionMode.finish();
            }
        }
    }
}
