/*
 * Feeds a RecyclerView of friends from a flat list of FriendItem rows: an empty spacer row first,
 * then user rows, then a second spacer, with a progress row sometimes appended at the very end.
 * getItemViewType reads each row's stored type, onCreateViewHolder inflates the matching layout,
 * and bindFriendItem fills user rows with a Glide-loaded photo, the name and an online or
 * last-seen line. A scroll listener asks OnLoadMoreListener for the next page near the end of the
 * list. The caller must call setLoaded once that page arrives, and setEndlessDone when nothing is
 * left. Taps either report one user to AdapterShareListener.onSelect or toggle rows in a selection
 * set whose size is sent to setActionMode.
 */
package com.lorledex.vkdrive.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FriendsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Holds the child views of R.layout.item_friend, looked up once per holder rather than on
	 * every bind.
	 */
	public static class FriendViewHolder extends RecyclerView.ViewHolder {
		public TextView mTextViewName;
		public ImageView mImageViewPhoto;
		public ImageButton mImageCheck;
		public TextView mTextViewOnline;
		public View mRelativeItem;

		public FriendViewHolder(View v) {
			super(v);
			mTextViewName = v.findViewById(R.id.text_name);
			mImageViewPhoto = v.findViewById(R.id.image_photo);
			mTextViewOnline = v.findViewById(R.id.text_online);
			mRelativeItem = v.findViewById(R.id.friend_back);
			mImageCheck = v.findViewById(R.id.image_photo_check);
		}
	}

	/**
	 * One row of the list: type holds a VIEW_* value, and user is set only for user rows. It is an
	 * inner, non-static class because its one-argument constructor reads the instance field
	 * VIEW_ITEM. No equals or hashCode is defined, so the selection set tells rows apart by
	 * identity.
	 */
	public class FriendItem {
		int type;
		public VKApeUser user;

		public FriendItem(int type) {this.type = type;}

		public FriendItem(VKApeUser user) {
			this(VIEW_ITEM);
			this.user = user;
		}

		public FriendItem(int type, VKApeUser user) {
			this(type);
			this.user = user;
		}
	}

	/**
	 * Row types returned by getItemViewType; onCreateViewHolder and bindFriendItem branch on these
	 * same values.
	 */
	private final int VIEW_SPACE = 0;
	private final int VIEW_ITEM = 1;
	private final int VIEW_PROG = 2;

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface AdapterShareListener<T>{
		void onSelect(T item);
		void setActionMode(int count);
	}

	protected List<FriendItem> mDataset;
	/**
	 * How many rows from the end the next page is requested.
	 */
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;
	/**
	 * True from the moment onLoadMore fires until setLoaded is called, so only one page is
	 * requested at a time.
	 */
	private boolean loading;
	private OnLoadMoreListener onLoadMoreListener;
	protected boolean _endlessHasMore = true;
	private boolean _scrollEnabled = true;
	protected Context _context;
	private AdapterShareListener<VKApeUser> _userListener;
	private boolean _multiSelection = false;
	/**
	 * Selected rows. _multiSelection turns on once something is selected, and only deselectAll
	 * turns it off.
	 */
	private HashSet<FriendItem> _selected;
	private final RequestOptions _options;
	private int _colorOnline;
	private int _colorOffline;

	public FriendsListAdapter(Context context, RecyclerView rv, AdapterShareListener listener) {
		_context = context;
		_userListener = listener;
		mDataset = new ArrayList<>();
		_selected = new HashSet<>();

		Resources res = _context.getResources();
		// 50 dp converted to pixels, passed to the photo border transformation.
		float px = Helper.dpToPx(res, 50);

		_options = new RequestOptions();
		_options.transform(new BitmapBorderTransformation(_context, 0, px, 0));
		_options.diskCacheStrategy(DiskCacheStrategy.ALL);
		_options.placeholder(R.drawable.ic_user_placeholder);
		_options.error(R.drawable.ic_user_placeholder);

		// Endless loading needs a LinearLayoutManager; with any other layout manager no scroll
		// listener is added and onLoadMore never fires.
		if (rv.getLayoutManager() instanceof LinearLayoutManager) {
			final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();

			rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					if (!canEndlessScrollNow()) return;
					totalItemCount = linearLayoutManager.getItemCount();
					lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
					// Example: with 20 rows and row 15 the last visible one, 20 <= 15 + 5, so the
					// next page is requested. loading is set only when a listener exists, so
					// without a listener the check repeats on every scroll.
					if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
						if (onLoadMoreListener != null) {
							onLoadMoreListener.onLoadMore();
							loading = true;
						}
					}
				}
			});
		}

		// From API 23 the theme-aware getColor overload is used, with no theme; older versions use
		// the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			_colorOnline = res.getColor(R.color.textGray, null);
			_colorOffline = res.getColor(R.color.textGrayInactive, null);
		} else {
			_colorOnline = res.getColor(R.color.textGray);
			_colorOffline = res.getColor(R.color.textGrayInactive);
		}
	}

	public void setScrollEnabled(boolean enable) {
		_scrollEnabled = enable;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * Passing true stops any further onLoadMore calls.
	 */
	public void setEndlessDone(boolean endDone) {
		_endlessHasMore = !endDone;
	}

	protected boolean canEndlessScrollNow() {
		return _scrollEnabled && _endlessHasMore;
	}

	@Override
	public int getItemViewType(int position) {
		FriendItem item = mDataset.get(position);
		return getItemViewTypeByData(item);
	}

	/**
	 * Protected hook that maps a row to its view type; by default this is the stored type.
	 */
	protected int getItemViewTypeByData(FriendItem item) {
		return item.type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		View v;
		// Any type other than VIEW_ITEM and VIEW_SPACE, VIEW_PROG included, gets the progress
		// layout. The spacer and progress holders come from DocsListAdapter.
		if (viewType == VIEW_ITEM) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_friend, parent, false);
			vh = new FriendViewHolder(v);
		} else if (viewType == VIEW_SPACE) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_space, parent, false);
			vh = new DocsListAdapter.EmptySpaceViewHolder(v);

		} else {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.progress_item, parent, false);
			vh = new DocsListAdapter.ProgressViewHolder(v);
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final FriendItem item = mDataset.get(position);
		bindFriendItem(holder, item, position);
	}

	protected void bindFriendItem(final RecyclerView.ViewHolder holder, final FriendItem item, final int position) {
		if (item.type == VIEW_ITEM) {
			FriendViewHolder dvh = ((FriendViewHolder) holder);

			final VKApeUser user = item.user;
			if (user == null)
				return;

			Glide.with(_context).load(user.photo_50).apply(_options).into(dvh.mImageViewPhoto);
			dvh.mTextViewName.setText(String.format("%s %s", user.first_name, user.last_name));

			// Status is picked in this order: mobile online, online, a last-seen time, then plain
			// offline. Both online cases share the online color.
			if (user.online_mobile) {
				dvh.mTextViewOnline.setTextColor(_colorOnline);
				dvh.mTextViewOnline.setText(R.string.online_mobile);
			}else if (user.online) {
				dvh.mTextViewOnline.setTextColor(_colorOnline);
				dvh.mTextViewOnline.setText(R.string.online);
			} else {
				dvh.mTextViewOnline.setTextColor(_colorOffline);
				if (user.last_seen > 0) {
					int id;
					// A sex value of 1 picks the _f last-seen string, and any other value picks
					// the _m one. The relative time is lower-cased because it is inserted into
					// that string.
					if (user.sex == 1)
						id = R.string.last_seen_f;
					else
						id = R.string.last_seen_m;

					dvh.mTextViewOnline.setText(_context.getString(id,
							Helper.getDateHumanRelativeMinute(user.last_seen).toLowerCase()));
				} else {
					dvh.mTextViewOnline.setText(R.string.offline);
				}
			}
			// The check mark is recomputed from the selection set on every bind, so
			// notifyItemChanged is enough to refresh it.
			dvh.mImageCheck.setVisibility(_selected.contains(item) ?
					View.VISIBLE : View.GONE);

			dvh.mRelativeItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Outside multi-selection, a tap on the row reports that user through
					// onSelect; inside it, the tap toggles the row.
					if (_multiSelection) {
						toggleSelection(item);
						notifyItemChanged(position);
					} else {
						_userListener.onSelect(user);
					}
				}
			});
			// A tap on the photo toggles selection even when multi-selection is off, and selecting
			// a row this way switches multi-selection on.
			dvh.mImageViewPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleSelection(item);
					notifyItemChanged(position);
				}
			});
			dvh.mRelativeItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// A long press only ever adds the row, never removes it, and then reports the
					// new count to setActionMode.
					_selected.add(item);
					_userListener.setActionMode(_selected.size());
					_multiSelection = true;
					notifyItemChanged(position);
					return true;
				}
			});
		} else if (item.type == VIEW_PROG) {
			((DocsListAdapter.ProgressViewHolder) holder).progressBar.setIndeterminate(true);
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (holder instanceof FriendViewHolder) {
			// Cancels the pending photo load so a late result isn't drawn into a holder that now
			// shows another user.
			Glide.with(_context).clear(((FriendViewHolder) holder).mImageViewPhoto);
		}
		super.onViewRecycled(holder);
	}

	/**
	 * Adding the first item switches multi-selection on; removing the last one does not switch it
	 * off.
	 */
	private void toggleSelection(FriendItem item) {
		if (_selected.contains(item)) {
			_selected.remove(item);
		} else
			_selected.add(item);

		if (_selected.size() > 0) {
			_multiSelection = true;
		}
		_userListener.setActionMode(_selected.size());
	}

	public void setLoaded() {
		loading = false;
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	// Excludes the trailing progress item and the two spacer items
	public int getFriendsCount() {
		// Example: spacer, two users, spacer and progress make 5 rows. Dropping the progress row
		// gives 4, and dropping the spacers gives 2.
		int size = mDataset.size();
		if (size > 0) {
			if (mDataset.get(size - 1).type == VIEW_PROG)
				size--;
			if (size >= 2)
				size -= 2;
		}
		return size;
	}

	public void addItemNotNotify(VKApeUser item) {
		// The first user also creates both spacers: an empty list becomes [spacer, spacer], and
		// the user goes in at size - 1, giving [spacer, user, spacer]. Each later user is also
		// inserted just before the last row.
		if (mDataset.size() == 0) {
			mDataset.add(new FriendItem(VIEW_SPACE));
			mDataset.add(0, new FriendItem(VIEW_SPACE));
		}
		mDataset.add(mDataset.size() - 1, new FriendItem(item));
	}

	public void addItem(VKApeUser item) {
		boolean first = mDataset.size() == 0;
		addItemNotNotify(item);
		// size - 2 is the position of the user just inserted, just before the trailing spacer. The
		// first user comes with both spacers, so all three rows are new.
		if (first)
			notifyItemRangeInserted(0, mDataset.size());
		else
			notifyItemInserted(mDataset.size() - 2);
	}

	/**
	 * The progress row goes after everything, spacers included, which is where getFriendsCount and
	 * removeProgress look for it.
	 */
	public void addProgress() {
		mDataset.add(new FriendItem(VIEW_PROG));
		notifyItemInserted(mDataset.size() - 1);
	}

	public void removeProgress() {
		if (mDataset.size() > 0 && mDataset.get(mDataset.size() - 1).type == VIEW_PROG) {
			mDataset.remove(mDataset.size() - 1);
			// After the removal, the removed index equals the new size. A list that is now empty
			// gets a full refresh instead.
			int posRemoved = mDataset.size();
			if (posRemoved == 0)
				notifyDataSetChanged();
			else
				notifyItemRemoved(posRemoved);
		}
	}

	public void clearNotNotify() {
		mDataset.clear();
	}

	public void clear() {
		clearNotNotify();
		notifyDataSetChanged();
	}

	public void selectAll() {
		// Selects rows 1 to size - 2, skipping the first and last rows. With fewer than three rows
		// there is no user to select.
		if (mDataset.size() > 2) {
            _selected.addAll(mDataset.subList(1, mDataset.size() - 1));
			_multiSelection = true;
			_userListener.setActionMode(_selected.size());
			notifyDataSetChanged();
		}
	}

	public void deselectAll() {
		_selected.clear();
		_multiSelection = false;
		notifyDataSetChanged();
	}

	/**
	 * The order follows the HashSet, not the list.
	 */
	public ArrayList<VKApeUser> getSelectedList() {
		ArrayList<VKApeUser> users = new ArrayList<>();
		for (FriendItem item : _selected) {
			users.add(item.user);
		}
		return users;
	}
}
