package com.lorledex.vkdrive.ui.adapter;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Adapter for search results list
 */
public class SearchAdapter extends DocsListAdapter {
    /**
     * View type returned for section header rows; every other row type comes from the parent's
     * getItemViewTypeByData.
     */
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_HEADER = 100;

    /**
     * Negative markers stored in _data for the two section headers. SECTION_MY also serves as the
     * "notify the whole list" argument of updateDataSet.
     */
    public static final int SECTION_MY = -1;
    public static final int SECTION_GLOBAL = -2;

    /**
     * Index 0 is the user's own section and index 1 the global one; both arrays and the header
     * view tags use these indices.
     */
    private int[] _headers = {R.string.search_section_my, R.string.search_section_global};
    private boolean[] _headersExpanded = {true, true};
    /**
     * Display list rebuilt by updateDataSet: headers as negative markers, 0 as a separator before
     * and after each non-empty expanded section, and document ids in between. With own docs a, b
     * and global c, d, e it is [-1, 0, a, b, 0, -2, 0, c, d, e, 0].
     */
    private ArrayList<Integer> _data;
    private NumberFormat _numberFormatter;
    /**
     * The first _countMyDocs entries of _dataset are the user's own documents; the rest are global
     * results.
     */
    private int _countMyDocs = 0;
    /**
     * Position of the global header in _data. It is 5 in the example above, and 1 when the own
     * section is empty or collapsed.
     */
    private int _section2pos = 1;
    private int _countGlobal = 0;
    private int _filter = 0;
    private WeakReference<RecyclerView> _recyclerWeak;
    private Handler _handler = new Handler();

    /**
     * Initialize
     *
     * @param fragment  parent fragment
     * @param docsData  documents storage
     * @param docs      DocumentsControl interface
     * @param event     document manager
     * @param recycler  RecyclerView for endless scroll
     * @param docsType  filter; when positive, the global count gets a '+' while more results can be loaded
     */
    public SearchAdapter(Fragment fragment, DocumentsStorage docsData, DocumentsControl docs, DocumentManager event, RecyclerView recycler, int docsType) {
        super(fragment, docsData, docs, event, recycler, true);
        _recyclerWeak = new WeakReference<>(recycler);
        _data = new ArrayList<>();
        _filter = docsType;
        _numberFormatter = NumberFormat.getNumberInstance(_fragment.getResources().getConfiguration().locale);
        // Builds the two header rows at once, so the list is never empty: [-1, -2] with
        // _section2pos 1.
        clear();
    }

    /**
     * @param recycler  RecyclerView
     * @param setLayout passed to the parent implementation
     */
    public void updateRecycler(RecyclerView recycler, boolean setLayout) {
        // Keeps the weak reference on the current view so the scroll in clickSection targets it.
        _recyclerWeak = new WeakReference<>(recycler);

        super.updateRecycler(recycler, setLayout);
    }

    /**
     * Clear data
     */
    public void clear() {
        // Resets the own-document counters but keeps _countGlobal, the filter and the expanded
        // state of both headers.
        _dataset.clear();
        _data.clear();
        _countMyDocs = 0;
        _section2pos = 1;
        updateDataSet();
    }

    @Override
    protected void initSpacing() {
        /*
        The SearchAdapter doesn't support spacing
        */
    }

    /**
     * Add element to end of its section
     *
     * @param item Document id
     */
    public void addItem(int pos, int item, int section) {
        add(item, section);
    }

    /**
     * Add element to end of its section
     *
     * @param item Document id
     */
    public void addItem(int item, int section) {
        add(item, section);
    }

    /**
     * Add element to end of its section
     *
     * @param item Document id
     */
    public void add(int item, int section) {
        // Own documents go right after the previous own ones, so they always stay ahead of global
        // results. Neither branch touches _data; new rows appear only after the next
        // updateDataSet, for example through setLoaded.
        if (section == SECTION_MY) {
            _dataset.add(_countMyDocs, item);
            _countMyDocs++;
        } else {
            _dataset.add(item);
        }
    }

    @Override
    public void setLoaded() {
        super.setLoaded();
        // Rebuild here so items added since the last load become visible.
        updateDataSet();
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.section, parent, false);
            return new TimelineViewHolder(v);
        } else
            return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     * <p/>
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // Negative values are headers; document ids and 0 separators are typed by the parent.
        Integer _data_i = _data.get(position);
        if (_data_i != null && _data_i < 0)
            return VIEW_TYPE_HEADER;

        return super.getItemViewTypeByData(_data_i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Integer _data_i = _data.get(position);
        final View view = holder.itemView;
        LayoutManager.LayoutParams lp = ((LayoutManager.LayoutParams) view.getLayoutParams());
        lp.setSlm(LinearSLM.ID);
        if (_data_i != null && _data_i < 0) {
            final TimelineViewHolder timelineHolder = (TimelineViewHolder) holder;
            StringBuilder _caption = new StringBuilder();
            // Position 0 is always the own header; any other header row is the global one.
            if (position == 0) {
                _caption.append(_fragment.getString(_headers[0]));
                _caption.append(_numberFormatter.format(_countMyDocs));
                timelineHolder.image.setScaleY(_headersExpanded[0] ? 1 : -1);
                timelineHolder.back.setTag(0);
            } else {
                _caption.append(_fragment.getString(_headers[1]));
                _caption.append(_numberFormatter.format(_countGlobal));
                // The '+' shows only for a positive filter while the endless loader reports more
                // results.
                if (_filter > 0 && _endlessHasMore)
                    _caption.append('+');
                timelineHolder.back.setTag(1);
                timelineHolder.image.setScaleY(_headersExpanded[1] ? 1 : -1);
            }
            timelineHolder.header.setText(_caption.toString());
            timelineHolder.back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag set during binding identifies the section, not the position captured
                    // when the listener was created.
                    int section = (int)view.getTag();
                    clickSection(section == 0 ? 0 : 1);
                    timelineHolder.image.animate().scaleY(_headersExpanded[section] ? 1 : -1).start();
                }
            });
        } else {
            super.bindDocumentItem(holder, _data_i);
        }
        // Tells the SuperSLim layout which section this row belongs to. Rows from _section2pos on
        // start at the global header; all others start at 0.
        if (position >= _section2pos)
            lp.setFirstPosition(_section2pos);
        else
            lp.setFirstPosition(0);
        view.setLayoutParams(lp);

    }

    @Override
    public int getItemCount() {
        return _data.size();
    }

    public void clickSection(int pos) {
        _headersExpanded[pos] = !_headersExpanded[pos];
        // Only the toggled section's rows are inserted or removed, so the change animates instead
        // of redrawing everything.
        updateDataSet(pos);

        // Posted so the scroll runs after the current click handling. It is skipped if the view
        // has already been collected.
        if (pos == 0)
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView recycler = _recyclerWeak.get();
                    if (recycler != null)
                        recycler.scrollToPosition(0);
                }
            });
    }

    public void setEndlessDone(boolean add) {
        super.setEndlessDone(add);
    }

    protected boolean canEndlessScrollNow() {
        // Blocks loading more results while the global section is collapsed and its rows are
        // hidden.
        return super.canEndlessScrollNow() && _headersExpanded[1];
    }

    public void setTotalCount(int count) {
        // Only stored; it appears the next time the global header is bound.
        _countGlobal = count;
    }

    /**
     * Notify UI about item data change
     *
     * @param item Document id
     */
    public void updateItem(int item) {
        int pos = _data.indexOf(item);
        notifyItemChanged(pos);
    }

    private void updateDataSet() {
        // Rebuild followed by a full notifyDataSetChanged.
        updateDataSet(SECTION_MY);
    }

    /**
     * Updates data and triggers notification to UI
     *
     * @param section UI section, or -1 to notify about the whole data set
     */
    private void updateDataSet(int section) {
        // For section 0 or 1 only that section's range is notified; SECTION_MY notifies the whole
        // list. Range counts add 2 for the separators, so 3 expanded own docs give
        // notifyItemRangeInserted(1, 5).
        _data.clear();

        // My data section
        _data.add(SECTION_MY);
        if (_headersExpanded[0]) {
            if (_countMyDocs > 0) {
                // Separator for elements
                _data.add(0);
                // Data
                for (int i = 0; i < _countMyDocs; i++)
                    _data.add(_dataset.get(i));
                // Separator for elements
                _data.add(0);
                // Notify UI
                if (section == 0)
                    notifyItemRangeInserted(1, _countMyDocs + 2);
            }
        } else if (section == 0 && _countMyDocs > 0)
            notifyItemRangeRemoved(1, _countMyDocs + 2);

        // Global data section
        _section2pos = _data.size();
        _data.add(SECTION_GLOBAL);
        if (_headersExpanded[1]) {
            if (_countMyDocs < _dataset.size()) {
                // Separator for elements
                _data.add(0);
                // Data
                for (int i = _countMyDocs; i < _dataset.size(); i++)
                    _data.add(_dataset.get(i));
                // Separator for elements
                _data.add(0);
                // Notify UI
                if (section == 1)
                    notifyItemRangeInserted(_section2pos + 1, 2 + _dataset.size() - _countMyDocs);
            }
        } else if (section == 1 && _countMyDocs < _dataset.size())
            notifyItemRangeRemoved(_section2pos + 1, 2 + _dataset.size() - _countMyDocs);

        // Notify complete change
        if (section == SECTION_MY)
            notifyDataSetChanged();
    }

    /**
     * ViewHolder with timeline section header data
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder {

        TextView header;
        ImageView image;
        View back;

        /**
         * Initialize
         *
         * @param v section header view
         */
        public TimelineViewHolder(View v) {
            super(v);
            header = v.findViewById(R.id.section_text);
            image = v.findViewById(R.id.section_icon);
            back = v.findViewById(R.id.section_back);
        }
    }
}
