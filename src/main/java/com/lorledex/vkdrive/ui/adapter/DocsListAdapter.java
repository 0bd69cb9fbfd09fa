/*
 * A RecyclerView adapter that lists documents as a list of integer ids and draws each row from the
 * document maps in DocumentsStorage. In the id list, the value 0 marks a blank spacer row and null
 * marks a loading row; every other value is a document id. Binding looks the id up in the regular
 * map first and then in the global-search map, loads a thumbnail through Glide, and overlays any
 * running transfer and the selection state. An optional scroll listener asks for more data near
 * the end of the list and stays quiet until setLoaded is called. The NotNotify mutators leave
 * RecyclerView notification to the caller.
 */
package com.lorledex.vkdrive.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.lorledex.vkdrive.view.CircleProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tonicartos.superslim.LayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DocsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Holds the views of one document row; id is refreshed to the bound document's id on every
     * bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mTextView;
        public TextView mTextViewIconExt;
        public ImageView mImageView;
        public TextView mTextDate;
        public TextView mTextSize;
        public RelativeLayout mRelativeItem;
        public RelativeLayout mRelativeInfo;
        public ImageView mImageLocal;


        public ImageView mImageCheck;
        public ImageView mImageMenu;
        public CircleProgressBar mProgress;
        public RelativeLayout mPreviewDarken;
        public ImageView mImageCross;

        public int id;

        public ItemViewHolder(View v)
        {
            super(v);
            mTextView = v.findViewById(R.id.text);
            mImageView = v.findViewById(R.id.imageView);
            mTextViewIconExt = v.findViewById(R.id.textIconExt);
            mTextDate = v.findViewById(R.id.textDate);
            mTextSize = v.findViewById(R.id.textSize);
            mRelativeItem = v.findViewById(R.id.relativeDocItem);
            mRelativeInfo = v.findViewById(R.id.relative_info);
            mImageLocal = v.findViewById(R.id.imageCheck);

            mProgress = v.findViewById(R.id.progressCircle);
            mImageCross = v.findViewById(R.id.ic_cross);
            mPreviewDarken = v.findViewById(R.id.previewDarken);

            mImageCheck = v.findViewById(R.id.image_photo_check);
            mImageMenu = v.findViewById(R.id.image_search_menu);

        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v)
        {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holder for spacer rows; it has no views of its own to bind.
     */
    public static class EmptySpaceViewHolder extends RecyclerView.ViewHolder
    {
        public EmptySpaceViewHolder(View v)
        {
            super(v);
        }
    }

    /**
     * When isSelection is true, taps toggle selection instead of opening a document. Long presses
     * toggle selection whenever a listener is set.
     */
    public interface DocumentShareListener
    {
        boolean isSelection();
        void clearSelection();
        void toggleSelectDocument(int docId, DocumentItem item);
    }

    protected Fragment _fragment;
    private SparseArray<DocumentItem> _documents;
    private SparseArray<DocumentItem> _documentsGlobal;
    private SparseArray<FileDownloader> _downloads;
    /**
     * Row model: spacer (0) entries sit at both ends of the document ids, and an optional trailing
     * null stands for the progress row.
     */
    protected ArrayList<Integer> _dataset;

    private DocumentsControl _docsControl;
    private DocumentManager _docsManager;
    private DocumentShareListener _shareListener;

    /**
     * SPACE is a value stored in _dataset, while the VIEW_ constants are view types, so SPACE and
     * VIEW_PROG sharing 0 does not clash.
     */
    protected final int SPACE = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private final int VIEW_HEADER_FOOTER = 2;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Both are only written by the scroll listener, as a snapshot of the last scroll event.
     */
    private int lastVisibleItem, totalItemCount;
    private int visibleThreshold = 5;
    /**
     * Set once onLoadMore has fired, and cleared only by setLoaded, so one page request is made
     * per load.
     */
    private boolean loading;

    protected boolean _endlessHasMore = true;
    private boolean _scrollEnabled = true;

    /**
     * Scratch value reused for each bind; it holds the thumbnail URL of the most recently bound
     * row.
     */
    private String _photo;

    RequestOptions _options;

    private SparseArray<DocumentItem> _selected;

    public DocsListAdapter(Fragment fragment, DocumentsStorage documents, DocumentsControl docsControl, DocumentManager docsManager, RecyclerView recyclerView, boolean endless)
    {
        super();

        _fragment = fragment;

        _documents = documents.getDocuments();
        _documentsGlobal = documents.getDocumentsGlobalSearch();
        _downloads = documents.getDownloads();
        _selected = documents.getSelected();

        // The list starts as just the two spacers, so an empty document list still shows top and
        // bottom padding.
        _dataset = new ArrayList<>();
        initSpacing();

        _docsControl = docsControl;
        _docsManager = docsManager;

        // Every thumbnail shares these options: a border transformation with a 2dp radius, full
        // disk caching, and the plain file background as a placeholder.
        float radiusPx = Helper.dpToPx(fragment.getResources(), 2);
        _options = new RequestOptions();
        _options.transform(new BitmapBorderTransformation(fragment.getContext(), radiusPx, 75));
        _options.diskCacheStrategy(DiskCacheStrategy.ALL);
        _options.placeholder(R.drawable.file_icon_background);

        updateRecycler(recyclerView, endless);
    }

    public void updateRecycler(RecyclerView recyclerView, boolean endless)
    {
        // Paging is wired up only for an endless list driven by the SuperSLIM LayoutManager. Each
        // call adds another scroll listener.
        if(endless && recyclerView.getLayoutManager() instanceof LayoutManager)
        {
            final LayoutManager linearLayoutManager = (LayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    if(!canEndlessScrollNow())
                    {
                        return;
                    }

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires when the last visible row is within visibleThreshold rows of the end.
                    // For example, with 30 items and the last visible position at 25, 30 <= 30
                    // triggers a load.
                    if(!loading && totalItemCount <= (lastVisibleItem + visibleThreshold))
                    {
                        if(onLoadMoreListener != null)
                        {
                            onLoadMoreListener.onLoadMore();
                            // The flag is only set when a listener exists, so with no listener,
                            // later scrolls keep re-checking.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    public void setShareListener(DocumentShareListener listener)
    {
        _shareListener = listener;
    }

    // Adds the leading and trailing space entries around the documents
    protected void initSpacing()
    {
        _dataset.add(0, SPACE);
        _dataset.add(SPACE);
    }

    public void setScrollEnabled(boolean enabled)
    {
        _scrollEnabled = enabled;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
    {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setTotalCount(int totalCount)
    {
    }

    /**
     * Passing true stops all further onLoadMore calls until it is passed false again.
     */
    public void setEndlessDone(boolean endlessDone)
    {
        _endlessHasMore = !endlessDone;
    }

    /**
     * Protected so subclasses can add their own conditions for when paging may run.
     */
    protected boolean canEndlessScrollNow()
    {
        return _scrollEnabled && _endlessHasMore;
    }

    public void setDocs(ArrayList<Integer> documents)
    {
        // Keeps the caller's list object itself and appends the spacers to it, so the caller's
        // list changes too. No notification is sent.
        _dataset = documents;
        initSpacing();
    }

    public Integer get(int position)
    {
        return _dataset.get(position);
    }

    public boolean contains(int docId)
    {
        return _dataset.contains(docId);
    }

    public void updateItem(int docId)
    {
        int pos = _dataset.indexOf(docId);
        notifyItemChanged(pos);
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItemViewTypeByData(_dataset.get(position));
    }

    /**
     * Any id equal to SPACE is drawn as a spacer, not as a document.
     */
    protected int getItemViewTypeByData(Integer docId)
    {
        if (docId == null)
            return VIEW_PROG;

        return docId == SPACE ? VIEW_HEADER_FOOTER : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_documents, parent, false);
            vh = new ItemViewHolder(v);
        }
        else if (viewType == VIEW_HEADER_FOOTER)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_space, parent, false);
            vh = new EmptySpaceViewHolder(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Guards against a bind request for a position past the current end of the list.
        if (position >= _dataset.size()) {
            return;
        }

        Integer docId = _dataset.get(position);
        bindDocumentItem(holder, docId);
    }

    protected void bindDocumentItem(RecyclerView.ViewHolder holder, Integer docId)
    {
        if (holder instanceof ItemViewHolder)
        {
            final ItemViewHolder itemHolder = (ItemViewHolder)holder;

            // Documents found only in the global-search map still render. If neither map has the
            // id, the holder keeps whatever it showed before.
            SparseArray<DocumentItem> documents = _documents.get(docId) != null ? _documents : _documentsGlobal;
            final DocumentItem item = documents.get(docId);
            if(item == null)
            {
                return;
            }
            itemHolder.id = item.getDoc().id;

            itemHolder.mTextView.setText(item.getDoc().title);

            _photo = item.getDoc().photo_100;
            if(_photo != null && _photo.length() > 0)
            {
                // The control is told about each thumbnail URL before Glide starts loading it.
                _docsControl.onPreview(_photo);
                Glide.with(_fragment.getContext()).load(_photo).apply(_options).into(itemHolder.mImageView);
                // A thumbnail replaces the extension label; without one, the background shows the
                // extension text instead.
                itemHolder.mTextViewIconExt.setVisibility(View.GONE);
            }
            else
            {
                itemHolder.mImageView.setImageResource(R.drawable.file_icon_background);
                itemHolder.mTextViewIconExt.setVisibility(View.VISIBLE);
                itemHolder.mTextViewIconExt.setText(item.getDoc().ext);
            }

            itemHolder.mTextDate.setText(Helper.getDateFormat(_fragment.getContext(), item.getDoc().date));
            itemHolder.mTextSize.setText(Helper.humanReadableByteCount(_fragment.getContext(), item.getDoc().size));

            // The holder is kept on the row view as a weak reference, so the click handler and the
            // downloader can reach it without holding it alive.
            itemHolder.mRelativeItem.setTag(new WeakReference<>(itemHolder));
            itemHolder.mRelativeItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(_shareListener != null && _shareListener.isSelection())
                    {
                        _shareListener.toggleSelectDocument(docId, item);
                        return;
                    }

                    // The whole current id list is passed along with the document.
                    _docsManager.clickDocument(_dataset, item, (WeakReference<ItemViewHolder>)view.getTag(), false);
                }
            });

            itemHolder.mRelativeItem.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if(_shareListener != null)
                    {
                        _shareListener.toggleSelectDocument(docId, item);
                        // Returning true consumes the long press. With no listener, false lets the
                        // normal handling proceed.
                        return true;
                    }

                    return false;
                }
            });

            // Downloads are keyed by document id. A running transfer registers this row's weak
            // holder so it can update the progress views.
            FileDownloader down = _downloads.get(item.getDoc().id);
            if(down != null)
            {
                WeakReference<ItemViewHolder> weak = (WeakReference<ItemViewHolder>) itemHolder.mRelativeItem.getTag();
                down.addWeakItem(weak);
                // A negative transfer id gets the uploading icon and an indeterminate spinner. Any
                // other id gets a cancel cross and measured progress.
                if(down.getId() < 0)
                {
                    itemHolder.mImageCross.setImageResource(R.drawable.ic_doc_uploading);
                    itemHolder.mProgress.setIndeterminate(true);
                }
                else
                {
                    itemHolder.mImageCross.setImageResource(R.drawable.ic_cross);
                    itemHolder.mProgress.setIndeterminate(false);
                }
                itemHolder.mPreviewDarken.setVisibility(View.VISIBLE);
                // Scale is reset to 1 so the overlay always appears at full size on a reused view.
                itemHolder.mPreviewDarken.setScaleX(1.f);
                itemHolder.mPreviewDarken.setScaleY(1.f);
                itemHolder.mPreviewDarken.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Tapping the darkened overlay cancels the transfer for this document.
                        _docsManager.cancelDocument(docId);
                    }
                });
            }
            else
            {
                itemHolder.mPreviewDarken.setVisibility(View.GONE);
            }

            if(item.isLocal())
            {
                // The visibility is only changed when it differs, which skips a redundant update.
                if(itemHolder.mImageLocal.getVisibility() != View.VISIBLE)
                    itemHolder.mImageLocal.setVisibility(View.VISIBLE);
            }
            else
            {
                itemHolder.mImageLocal.setVisibility(View.GONE);
            }

            itemHolder.mImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(_shareListener != null && _shareListener.isSelection())
                    {
                        _shareListener.toggleSelectDocument(docId, item);
                        return;
                    }

                    // The thumbnail repeats the row's tap behaviour, but builds a fresh weak
                    // reference instead of reading the row tag.
                    _docsManager.clickDocument(_dataset, item, new WeakReference<>(itemHolder), false);
                }
            });

            itemHolder.mImageView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if(_shareListener != null)
                    {
                        _shareListener.toggleSelectDocument(docId, item);
                        return true;
                    }

                    return false;
                }
            });

            itemHolder.mImageMenu.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _docsManager.onDocumentContextMenu(_fragment, item, new WeakReference<>(itemHolder));
                }
            });

            if(_shareListener != null)
            {
                // The check mark appears only when sharing is wired up and this id is in the
                // selected map.
                itemHolder.mImageCheck.setVisibility(_selected.get(docId) != null ? View.VISIBLE : View.GONE);
            }
            else
            {
                itemHolder.mImageCheck.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof ProgressViewHolder)
        {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder)holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        if(holder instanceof ItemViewHolder)
        {
            ItemViewHolder itemHolder = (ItemViewHolder)holder;
            // Clears any pending Glide request, so a late image cannot land in a view that now
            // shows another row.
            Glide.with(_fragment.getContext()).clear(itemHolder.mImageView);
        }

        super.onViewRecycled(holder);
    }

    public void setLoaded()
    {
        loading = false;
    }

    @Override
    public int getItemCount()
    {
        return _dataset.size();
    }

    /**
     * When the list is not empty, the new id is placed right before the first non-spacer entry.
     * For example, [0, 7, 9, 0] finds index 1, so categoryId becomes 0 and the id goes in at 1,
     * giving [0, X, 7, 9, 0]. If only spacers are present, the caller's categoryId is used
     * unchanged.
     */
    public Integer addTemporaryNotNotify(int categoryId, int documentId, int sort)
    {
        if(_dataset.size() > 0)
        {
            // A missing leading spacer is restored first, so index arithmetic below can rely on
            // it.
            if(_dataset.get(0) != SPACE)
            {
                _dataset.add(0, SPACE);
            }

            for (int i = 0; i < _dataset.size(); i++)
            {
                if (_dataset.get(i) != SPACE)
                {
                    categoryId = i - 1;
                    break;
                }
            }
        }

        return addItemReversedNotNotify(categoryId, documentId, sort);
    }

    /**
     * Returns the index where the id was inserted. A list emptied by a removal gets its two spacers
     * back first. An out-of-range categoryId places it ahead of the last two entries. For
     * example, with size 5 the id goes in at 3. Otherwise it goes right after position categoryId.
     */
    public int addItemReversedNotNotify(int categoryId, int documentId, int sort)
    {
        int pos;
        if(_dataset.size() == 0)
        {
            initSpacing();
        }
        if(categoryId >= _dataset.size())
        {
            pos = _dataset.size() - 2;
            _dataset.add(pos, documentId);
        }
        else
        {
            pos = categoryId + 1;
            _dataset.add(pos, documentId);
        }

        return pos;
    }

    public void addItem(int categoryId, int documentId, int sort)
    {
        // An emptied list gets its spacers back too, so all its rows are new.
        int size = _dataset.size();
        int pos = addItemReversedNotNotify(categoryId, documentId, sort);
        // On an emptied list, with size 0, the two spacers and the id are added, e.g. positions 0
        // to 2 with a count of 3. Otherwise only one row appears at pos.
        notifyItemRangeInserted(size == 0 ? 0 : pos, _dataset.size() - size);
    }

    /**
     * Index 1 is just after the leading spacer, which an emptied list gets back first.
     */
    public void addItemReversedNotNotify(int documentId, int sort)
    {
        if(_dataset.size() == 0)
        {
            initSpacing();
        }
        _dataset.add(1, documentId);
    }

    /**
     * Inserts just before the trailing spacer and notifies that slot. Unlike the other overloads,
     * it expects the spacers to already be present.
     */
    public void addItem(int documentId, int sort)
    {
        _dataset.add(_dataset.size() - 1, documentId);
        notifyItemInserted(_dataset.size() - 2);
    }

    public void deleteItem(Integer docId)
    {
        int index = _dataset.indexOf(docId);
        if(index >= 0)
        {
            _dataset.remove(index);
            // A removal at index 0 shifts every row, so a full refresh is used instead of a single
            // removal.
            if(index > 0)
            {
                notifyItemRemoved(index);
            }
            else if(index == 0)
            {
                notifyDataSetChanged();
            }
        }
    }

    public Integer removeItemByIndexNotNotify(int position)
    {
        Integer doc = _dataset.remove(position);
        // Only the two space entries are left
        if(_dataset.size() == 2)
        {
            // Emptying the list fully is what tells the add methods to restore the spacers before
            // inserting.
            _dataset.clear();
        }
        return doc;
    }

    public Integer removeItemByIndex(int position)
    {
        Integer doc = _dataset.remove(position);
        // When the last document goes, the spacers are dropped as well, and the whole list is
        // refreshed because more than one row disappeared.
        if(_dataset.size() == 2)
        {
            _dataset.clear();
            notifyDataSetChanged();
        }
        else
        {
            notifyItemRemoved(position);
        }

        return doc;
    }

    public void addProgress()
    {
        // The progress row is appended after the trailing spacer, so it is always the last row.
        _dataset.add(null);
        notifyItemInserted(_dataset.size() - 1);
    }

    public void removeProgress()
    {
        if(_dataset.size() > 0)
        {
            // Only a trailing null is removed, so calling this with no progress row present does
            // nothing.
            if (_dataset.get(_dataset.size() - 1) == null)
            {
                _dataset.remove(_dataset.size() - 1);
                // After removal, the old last index equals the new size, so it is the position to
                // notify. For example, size 4 drops to 3, and row 3 is reported removed.
                int scrollPosition = _dataset.size();
                if(scrollPosition == 0)
                {
                    notifyDataSetChanged();
                }
                else
                {
                    notifyItemRemoved(scrollPosition);
                }
            }
        }
    }

    public void clear()
    {
        // Resets to the spacer-only state, as built at construction, rather than to an empty list.
        _dataset.clear();
        _dataset.add(0, SPACE);
        _dataset.add(SPACE);
        notifyDataSetChanged();
    }

    public interface OnLoadMoreListener
    {
        void onLoadMore();
    }
}
