/*
 * Shows a file browser in a RecyclerView that starts at the device's storage roots and walks into
 * directories, letting the user pick one file or select several. loadFileList rebuilds _data for
 * the current level. At the top level this is the roots from getStorageDirectories; below it, the
 * sorted, non-hidden entries of path with a '..' row first. It also reports a display path built
 * from history. Adapter positions are offset by one because a spacer row sits before and after the
 * items. Clicks go through onItemClick, which moves path and history together for directories and
 * '..', and for files either toggles the selection or hands the absolute path to the pick
 * listener.
 */
package com.lorledex.vkdrive.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class PickFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * View types: a spacer at each end of the list, with the items between them.
	 */
	private static final int TYPE_SPACING = 0;
	private static final int TYPE_ITEM = 1;

	private Context _context;
	public interface FilePathListener {
		void onPathChanged(String newPath);
	}

	/**
	 * Names of the rows opened to reach the current directory, one per level. It decides when '..'
	 * returns to the roots and supplies the path shown through FilePathListener.
	 */
	private ArrayList<String> history = new ArrayList<String>();
	private FilePathListener _pathListener;
	private ArrayList<Item> _data;
	/**
	 * True while the storage roots are listed; path is read only when this is false.
	 */
	private boolean firstLvl = true;
	private File path = null;
	private FriendsListAdapter.AdapterShareListener<String> _pickListener;
	private boolean _multiSelection = false;
	/**
	 * Selected files, keyed by absolute path. _multiSelection turns on with the first selection,
	 * and only deselectAll turns it off.
	 */
	private HashSet<String> _selected;
	private final RequestOptions _options;

	/**
	 * One listed entry (a file, a directory or the '..' row) together with the name shown for it.
	 */
	private class Item {
		private File _file;
		private String _name;

		private int _type = TYPE_DOC;
		public static final int TYPE_DOC = 0;
		public static final int TYPE_UP = 1;
		public static final int TYPE_DIRECTORY = 2;

		public Item(File file, String name) {
			_file = file;
			_name = name;
		}

		public Item(File file, String name, int type) {
			this(file, name);
			_type = type;
		}

		public File getFile() {
			return _file;
		}

		public String getName() {
			return _name;
		}

		public boolean isUp() {
			return _type == TYPE_UP;
		}

		public boolean isDirectory() {
			return _type == TYPE_DIRECTORY;
		}

		/**
		 * Only files report a length. Directories and '..' give 0, which hides the size line when
		 * bound.
		 */
		public long getSize() {
			if (_type == TYPE_DOC)
				return _file.length();
			else
				return 0;
		}

		public boolean isDoc() {
			return _type == TYPE_DOC;
		}
	}

	public PickFileAdapter(Context context, FriendsListAdapter.AdapterShareListener<String> listener, FilePathListener pathListener) {
		_context = context;
		_pickListener = listener;
		_pathListener = pathListener;

		Resources res = context.getResources();
		// 2 dp in pixels for the thumbnail border transformation; thumbnails are decoded at 200 by
		// 150.
		float px = Helper.dpToPx(res, 2);

		_options = new RequestOptions();
		_options.override(200, 150);
		_options.transform(new BitmapBorderTransformation(context, px, 100, 75));
		_options.placeholder(R.drawable.file_icon_background);
		_options.error(R.drawable.file_icon_background);

		_selected = new HashSet<>();
		_data = new ArrayList<>();

		// Lists the storage roots right away, which already calls onPathChanged, so pathListener
		// must be usable during construction. _data is created before this call because
		// loadFileList clears it.
		loadFileList();
	}

	/**
	 * Keeps non-hidden regular files and directories. As a field initializer, it exists before the
	 * constructor body calls loadFileList.
	 */
	private FilenameFilter filter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			File sel = new File(dir, name);
			if (sel.isFile() || sel.isDirectory()) {
				return !sel.isHidden();
			}
			return false;
		}
	};

	private void loadFileList() {
		updatePath();
		_data.clear();

		if (!firstLvl) {
			// If the current directory no longer exists, the level resets to the storage roots and
			// those are listed instead.
			if (!path.exists()) {
				firstLvl = true;
				history.clear();
				loadFileList();
				return;
			}
			String[] fList = path.list(filter);
			// list returns null when the directory can't be read, which leaves the level with only
			// the '..' row.
			if (fList != null) {
				for (int i = 0; i < fList.length; i++) {
					File sel = new File(path, fList[i]);

					int type = sel.isDirectory() ? Item.TYPE_DIRECTORY : Item.TYPE_DOC;
					_data.add(new Item(sel, fList[i], type));
				}
			}
            // Directories come first, then files, each group ordered by lower-cased name. So 'b'
            // sorts before 'C', and a folder 'zip' sorts before a file 'a.txt'.
            Collections.sort(_data, new Comparator<Item>() {
                @Override
                public int compare(Item o1, Item o2) {
                    if (o1.isDirectory()) {
                        if (o2.isDirectory()) {
                            return o1.getName().toLowerCase()
                                .compareTo(o2.getName().toLowerCase());
                        } else
                            return -1;
                    } else {
                        if (o2.isDirectory())
                            return 1;
                        else
                            return o1.getName().toLowerCase()
                                .compareTo(o2.getName().toLowerCase());
                    }
                }
            });
			// The '..' row points at path cut at its last '/', so /storage/emulated/0/DCIM becomes
			// /storage/emulated/0. It is added after sorting so it stays at index 0.
			Item upItem = new Item(new File(path.toString().substring(0, path.toString().lastIndexOf('/'))), "..", Item.TYPE_UP);
			_data.add(0, upItem);
		} else {
			String[] strings = getStorageDirectories(_context);
			for (int i = 0; i < strings.length; ++i) {
				final String storageDirectory = strings[i];
				if (storageDirectory == null)
					continue;
				final File file = new File(storageDirectory);
				// Null roots and roots missing on disk get no row.
				if (!file.exists()) continue;

				// The first root is titled as internal storage and the rest as cards. From the
				// fourth root on, i - 1 is appended, so the fourth reads as the card title plus '
				// 2'.
				StringBuilder title = new StringBuilder();
				if (i == 0)
					title.append(_context.getString(R.string.storage_internal));
				else {
					title.append(_context.getString(R.string.storage_card));
					if (i > 2)
						title.append(" ").append(i - 1);
				}

				_data.add(new Item(file, title.toString(), Item.TYPE_DIRECTORY));
			}
		}
		notifyDataSetChanged();

	}

	private void onItemClick(int pos) {
		Item item = _data.get(pos);
		// Entering a directory pushes its name and moves path to it.
		if (item.isDirectory()) {
			firstLvl = false;
			history.add(item.getName());
			path = item.getFile();
			loadFileList();
		} else if (_data.get(pos).isUp()) {
			path = item.getFile();
			history.remove(history.size() - 1);
			if (history.isEmpty()) {
				firstLvl = true;
			}
			loadFileList();
		} else {
			if (_multiSelection) {
				toggleSelection(item.getFile().getAbsolutePath());
				// pos is an index into _data, so pos + 1 is its adapter position.
				notifyItemChanged(pos + 1);
			} else {
				_pickListener.onSelect(item.getFile().getAbsolutePath());
			}
		}
	}

	private void updatePath() {
		// Joins history with '/', so [root title, Music] gives /root title/Music. The first part
		// is the root's display title, not its real path.
		StringBuilder sb = new StringBuilder();
		for (String s : history) {
			sb.append('/').append(s);
		}
		_pathListener.onPathChanged(sb.toString());
	}

	// First and last positions are spacers around the file items
	@Override
	public int getItemViewType(int position) {
		// Example: 3 items give rows 0 to 4, where rows 0 and 4 are spacers and row 2 shows
		// _data[1].
		if (position == 0 || position == (_data.size() + 1))
			return TYPE_SPACING;
		return TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != TYPE_SPACING) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_documents, parent, false);
			return new DocsListAdapter.ItemViewHolder(v);
		}
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_space, parent, false);
		return new DocsListAdapter.EmptySpaceViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		// Spacer rows have nothing to bind.
		if (position == 0 || position == (_data.size() + 1))
			return;
		final Item item = _data.get(position - 1);
		final DocsListAdapter.ItemViewHolder ivh = (DocsListAdapter.ItemViewHolder) holder;
		String fileName = item.getName();

		ivh.mTextView.setText(fileName);
		// Directories and '..' get the folder icon, with the info, extension and menu views
		// hidden.
		if (item._type == Item.TYPE_DIRECTORY || item._type == Item.TYPE_UP) {
			ivh.mImageView.setImageResource(R.drawable.ic_upload_file);
			ivh.mRelativeInfo.setVisibility(View.GONE);
			ivh.mTextViewIconExt.setVisibility(View.GONE);
			ivh.mImageMenu.setVisibility(View.GONE);
		} else {
			// The text after the last '.' labels the generic icon; for 'a.tar.gz' that label is
			// 'gz'.
			int extOffset = fileName.lastIndexOf('.');
			ivh.mImageView.setImageResource(R.drawable.file_icon_background);
			if (extOffset >= 0) {
				ivh.mTextViewIconExt.setVisibility(View.VISIBLE);
				ivh.mTextViewIconExt.setText(fileName.substring(extOffset + 1));

				// A thumbnail is tried only for names with an extension. On success the extension
				// label is hidden. Returning false in both callbacks lets Glide set the image or
				// the error drawable itself.
				Glide.with(ivh.mImageView.getContext())
						.load(item.getFile())
						.apply(_options)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								ivh.mTextViewIconExt.setVisibility(View.GONE);
								return false;
							}
						})
						.into(ivh.mImageView);
			} else {
				ivh.mTextViewIconExt.setVisibility(View.GONE);
			}
			long size = item.getSize();
			if (size <= 0)
				ivh.mRelativeInfo.setVisibility(View.GONE);
			else
				ivh.mRelativeInfo.setVisibility(View.VISIBLE);
			ivh.mTextSize.setText(Helper.humanReadableByteCount(ivh.mTextSize.getContext(), size));
			// lastModified is in milliseconds; dividing by 1000 gives the seconds passed to
			// getDateFormat.
			ivh.mTextDate.setText(Helper.getDateFormat(_context, item.getFile().lastModified() / 1000));
			ivh.mImageMenu.setVisibility(View.GONE);
		}

		ivh.mRelativeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Converts the adapter position back to a _data index.
				onItemClick(position - 1);
			}
		});

		ivh.mRelativeItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only files can start multi-selection. On a directory or '..' the long press is
				// consumed and nothing else happens.
				if (item.isDoc()) {
					_selected.add(item.getFile().getAbsolutePath());
					_pickListener.setActionMode(_selected.size());
					_multiSelection = true;
					notifyItemChanged(position);
				}
				return true;
			}
		});
		ivh.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a file, the icon toggles selection; on a directory or '..', it acts like a
				// tap on the row.
				if (item.isDoc()) {
					toggleSelection(item.getFile().getAbsolutePath());
					notifyItemChanged(position);
				} else
					onItemClick(position - 1);
			}
		});

		if (item.isDoc()) {
			ivh.mImageCheck.setVisibility(_selected.contains(item.getFile().getAbsolutePath()) ?
                View.VISIBLE : View.GONE);
		} else {
			ivh.mImageCheck.setVisibility(View.GONE);
		}
	}

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof DocsListAdapter.ItemViewHolder) {
            // Drops the pending thumbnail load so it won't land in a recycled holder.
            Glide.with(_context).clear(((DocsListAdapter.ItemViewHolder) holder).mImageView);
        }
        super.onViewRecycled(holder);
    }

    @Override
	public int getItemCount() {
		// Two more than the items, for the spacer rows.
		return _data.size() + 2;
	}

	public boolean onBackPressed() {
		// Below the roots, index 0 is always the '..' row, so going back is a click on it. At the
		// roots this returns false so the caller handles back itself.
		if (!firstLvl) {
			onItemClick(0);
			return true;
		}
		return false;
	}

	/**
	 * Re-reads the current level from disk.
	 */
	public void updateCurrent() {
		loadFileList();
	}

	private void toggleSelection(String item) {
		if (_selected.contains(item)) {
			_selected.remove(item);
		} else
			_selected.add(item);

		if (_selected.size() > 0) {
			_multiSelection = true;
		}
		_pickListener.setActionMode(_selected.size());
	}

	public void deselectAll() {
		_selected.clear();
		_multiSelection = false;
		notifyDataSetChanged();
	}

	public ArrayList<String> getSelectedList() {
		ArrayList<String> paths = new ArrayList<>();
		// Copies the selection in HashSet order.
		for(String path : _selected) {
			paths.add(path);
		}
		return paths;
	}

    // Storage roots derived from the app-specific external files directories
    private String[] getStorageDirectories(Context context) {
        Set<String> storagePath = new LinkedHashSet<>();

        File[] list = ContextCompat.getExternalFilesDirs(context, null);

        for (int i = 0; i < list.length; ++i) {
            // getExternalFilesDirs gives null for storage that isn't available; those entries are
            // skipped.
            if (list[i] == null)
                continue;
            String path = list[i].getAbsolutePath();
            // For a directory like /storage/emulated/0/Android/data/<package>/files, the root is
            // everything before /Android/data/, here /storage/emulated/0. Paths without that
            // marker are skipped.
            int index = path.indexOf("/Android/data/");
            if (index < 0 || index > path.length())
                continue;

            // A set, so duplicate roots appear once. It keeps the given order, so the primary
            // storage stays first.
            storagePath.add(path.substring(0, index));
        }

        return storagePath.toArray(new String[storagePath.size()]);
    }
}
