/*
 * Shows the stored search history as a list, opens the search screen for a new or repeated query,
 * and lets the user clear the whole history with a timed undo or delete single entries. onCreate
 * builds the shared image options, formatter and handler; onCreateView loads history from
 * LocalFilesManager into the inner adapter. updateEmptyHolder switches between the empty image and
 * the list whenever the adapter's count changes. Clearing empties the adapter at once, but storage
 * is wiped only when the delayed runnable fires or the fragment pauses, and a search that returns
 * RESULT_OK reloads the history.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.SearchHistoryResult;
import com.lorledex.vkdrive.logic.SearchSuggestionProvider;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.ui.SearchActivity;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.lorledex.vkdrive.view.DividerItemDecoration;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cocosw.bottomsheet.BottomSheet;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SearchFragment extends MainBaseFragment implements PopupMenu.OnMenuItemClickListener {
  /**
   * Request code matched in onActivityResult to recognise a return from SearchActivity.
   */
  private final static int SEARCH_RESULT = 11;

  private View _root;
  private RecyclerView _recyclerView;
  private LinearLayoutManager _layoutManager;
  private SearchHistoryAdapter _adapter;
  private LocalFilesManager _localManager;
  private RequestOptions _options;
  private String _ellipsis;
  private NumberFormat _numberFormatter;
  private View _viewEmpty;
  private View _viewHistory;
  private Handler _handler;
  /**
   * Non-null only while a history clear is pending; undo and checkAndClearHistory both test it to
   * decide whether to act.
   */
  private Runnable _runnable = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Context context = getContext();
    Resources resources = context.getResources();

    // Sizes in pixels converted from dp for the preview thumbnails, passed to
    // BitmapBorderTransformation.
    float radius = Helper.dpToPx(resources, 24);
    int borderSize = (int) Helper.dpToPx(resources, 3);
    int margin = (int) Helper.dpToPx(resources, 48);

    _localManager = LocalFilesManager.getInstance(context);
    // The getColor overload taking a Theme exists only from API 23; older devices use the
    // single-argument form.
    int color = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? resources.getColor(R.color.colorBackgroundDarker, getContext().getTheme()) : resources.getColor(R.color.colorBackgroundDarker);

    // Shared by every bound row, so each Glide load gets the same transformation, full disk
    // caching and placeholder.
    _options = new RequestOptions();
    _options.transform(new BitmapBorderTransformation(context, borderSize, radius, color, margin));
    _options.diskCacheStrategy(DiskCacheStrategy.ALL);
    _options.placeholder(R.drawable.circle_holder);

    _ellipsis = resources.getString(R.string.ellipsis);
    // Formats document counts with locale grouping, e.g. 1234 becomes "1,234" in an English
    // locale.
    _numberFormatter = NumberFormat.getNumberInstance(resources.getConfiguration().locale);

    // Created on the thread running onCreate, so the delayed clear is posted back to that thread.
    _handler = new Handler();
  }

  public void showMenu(View v) {
    PopupMenu popup = new PopupMenu(getContext(), v);
    popup.setOnMenuItemClickListener(this);
    popup.inflate(R.menu.search_history);
    popup.show();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
    case R.id.clear_history:
      clearHistory();
      return true;
    default:
      return false;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.search_history, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The options menu and the popup inflate the same menu, so both share one click handler.
    return onMenuItemClick(item);
  }

  private void clearHistory() {
    // Only the list on screen is emptied here; the stored history stays until the runnable runs.
    _adapter.clear();
    updateEmptyHolder();
    // The stored history is only cleared after a delay, so the snackbar can undo it
    _runnable = new Runnable() {
      @Override
      public void run() {
        checkAndClearHistory();
      }
    };
    Snackbar snackbar = Snackbar.make(_root, getString(R.string.search_history_cleared), Snackbar.LENGTH_LONG);
    snackbar.setAction(R.string.undo, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Undo reloads from storage, which still holds the entries because the clear has not run
        // yet; once the clear has happened _runnable is null and undo does nothing.
        if (_runnable != null) {
          _adapter.updateData(_localManager.getSearchHistory());
          updateEmptyHolder();

          _handler.removeCallbacks(_runnable);
          _runnable = null;
        }
      }
    });
    snackbar.show();
    if (_runnable != null) {
      _handler.removeCallbacks(_runnable);
    }
    // Storage is cleared 3000 ms later unless undo or onPause acts first.
    _handler.postDelayed(_runnable, 3000);
  }

  private void checkAndClearHistory() {
    // The null check makes this act at most once per pending clear; calls with no pending clear,
    // as from onPause, do nothing.
    if (_runnable != null) {
      _localManager.clearSearchHistory();
      // Clears both the local store and the suggestion provider's history.
      SearchSuggestionProvider.get(getContext()).clearHistory();

      _handler.removeCallbacks(_runnable);
      _runnable = null;
    }
  }

  @Override
  public void onPause() {
    // Commits a pending clear immediately, so leaving the screen inside the undo window still
    // clears storage.
    checkAndClearHistory();
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_search, container, false);
    View view = root.findViewById(R.id.card_search);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        gotoSearch(v, null);
      }
    });
    view = root.findViewById(R.id.image_search_menu);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMenu(v);
      }
    });
    _root = root.findViewById(R.id.root);
    _recyclerView = root.findViewById(R.id.recycler_search_history);
    _layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    _layoutManager.setSmoothScrollbarEnabled(true);
    _recyclerView.setLayoutManager(_layoutManager);
    _recyclerView.setHasFixedSize(true);
    _recyclerView.setItemAnimator(new DefaultItemAnimator());
    _recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider));

    // Must exist before updateEmptyHolder runs, since that method reads the adapter's item count.
    _adapter = new SearchHistoryAdapter(_localManager.getSearchHistory());

    _viewEmpty = root.findViewById(R.id.empty_image);
    _viewHistory = root.findViewById(R.id.search_history);

    updateEmptyHolder();
    _recyclerView.setAdapter(_adapter);

    return root;
  }

  /**
   * A null query opens an empty search, otherwise the query goes in the SearchManager.QUERY extra;
   * from Lollipop on, the clicked view animates as a shared element named "search".
   */
  private void gotoSearch(View v, String query) {
    FragmentActivity context = getActivity();
    Intent intent = new Intent(context, SearchActivity.class);
    if (query != null) {
      intent.putExtra(SearchManager.QUERY, query);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(context, v, "search");
      startActivityForResult(intent, SEARCH_RESULT, options.toBundle());
    }
    else {
      startActivityForResult(intent, SEARCH_RESULT);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case SEARCH_RESULT:
      if (resultCode == Activity.RESULT_OK) {
        // Only a RESULT_OK return reloads; a cancelled search leaves the list unchanged.
        updateData(null);
      }
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
  }

  @Override
  public void updateData(Bundle extras) {
    // Full reload from storage followed by the empty-state check.
    _adapter.updateData(_localManager.getSearchHistory());
    updateEmptyHolder();
  }

  private void updateEmptyHolder() {
    // An empty list shows the empty image and hides the history block; any rows do the reverse.
    if (_adapter.getItemCount() <= 0) {
      _viewEmpty.setVisibility(View.VISIBLE);
      _viewHistory.setVisibility(View.GONE);
    }
    else {
      _viewEmpty.setVisibility(View.GONE);
      _viewHistory.setVisibility(View.VISIBLE);
    }
  }

  public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {
    /**
     * This list is changed in place by clear and removeSearch, so the list passed in is mutated
     * directly.
     */
    private ArrayList<SearchHistoryResult> itemsData;

    public SearchHistoryAdapter(ArrayList<SearchHistoryResult> itemsData) {
      this.itemsData = itemsData;
    }

    public void updateData(ArrayList<SearchHistoryResult> itemsData) {
      // When the old list was empty the new rows animate as insertions, e.g. undo after a clear
      // reloads 5 entries and calls notifyItemRangeInserted(0, 5); otherwise the whole set is
      // refreshed.
      int previousSize = this.itemsData.size();
      this.itemsData = itemsData;
      if (previousSize == 0) {
        notifyItemRangeInserted(0, itemsData.size());
      }
      else {
        notifyDataSetChanged();
      }
    }

    public void clear() {
      // Size is read before clearing, because getItemCount returns 0 afterwards.
      int previousSize = getItemCount();
      itemsData.clear();
      notifyItemRangeRemoved(0, previousSize);
    }

    public void removeSearch(SearchHistoryResult result) {
      // indexOf relies on SearchHistoryResult equality; if the item is not found (-1) nothing
      // changes.
      int index = itemsData.indexOf(result);
      if (index >= 0) {
        itemsData.remove(index);
        notifyItemRemoved(index);
        // Calls the fragment's updateEmptyHolder so removing the last row shows the empty image.
        updateEmptyHolder();
      }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
      public View back;
      public TextView text;
      public TextView textCount;
      public TextView textDate;
      public ImageView[] icons;

      public ViewHolder(View root) {
        super(root);
        back = root.findViewById(R.id.search_history_back);
        text = root.findViewById(R.id.text);
        textCount = root.findViewById(R.id.textCount);
        textDate = root.findViewById(R.id.textDate);

        // Three fixed preview slots, filled in order by onBindViewHolder.
        icons = new ImageView[3];
        icons[0] = root.findViewById(R.id.search_icon1);
        icons[1] = root.findViewById(R.id.search_icon2);
        icons[2] = root.findViewById(R.id.search_icon3);
      }
    }

    @Override
    public SearchHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      SearchHistoryResult result = itemsData.get(position);
      String text = result.getSearchQuery();
      // Searches that did not complete get the ellipsis string appended to their query.
      if (!result.isCompleted()) {
        text = text + _ellipsis;
      }
      holder.text.setText(text);

      // The count picks the plural form, and the locale-formatted number is inserted into the
      // string.
      holder.textCount.setText(getResources().getQuantityString(R.plurals.search_docs_count, result.getCount(), _numberFormatter.format(result.getCount())));
      holder.textDate.setText(Helper.getSimpleDateFormat(getContext(), result.getDateUnix()));

      for (int i = 0 ; i < holder.icons.length ; i++) {
        // Slot i is shown only when there are more than i preview filenames, e.g. two filenames
        // load icons 0 and 1 and hide icon 2; a null list hides all three, which also resets
        // recycled holders.
        if (result.getPreviewsFilenames() != null && result.getPreviewsFilenames().size() > i) {
          holder.icons[i].setVisibility(View.VISIBLE);
          Glide.with(getContext()).load(result.getPreviewsFilenames().get(i)).apply(_options).into(holder.icons[i]);
        }
        else {
          holder.icons[i].setVisibility(View.GONE);
        }
      }

      // The result is kept as the view's tag so the listeners read the item bound now rather than
      // capture a position.
      holder.back.setTag(result);
      holder.back.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          gotoSearch(v, ((SearchHistoryResult) v.getTag()).getSearchQuery());
        }
      });

      holder.back.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          final SearchHistoryResult item = (SearchHistoryResult) v.getTag();
          // Long press opens a bottom sheet titled with the query; choosing delete removes the
          // entry from storage first and then from the adapter.
          new BottomSheet.Builder(getContext(), R.style.BottomSheet_StyleContextMenu).title(item.getSearchQuery()).sheet(R.menu.search_history_item).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case R.id.delete:
                _localManager.removeSearchHistory(item.getSearchQuery());
                _adapter.removeSearch(item);
                break;
              }
            }
          }).show();
          // Returning true consumes the long press so the normal click does not fire as well.
          return true;
        }
      });
    }

    @Override
    public int getItemCount() {
      return itemsData.size();
    }
  }
}
