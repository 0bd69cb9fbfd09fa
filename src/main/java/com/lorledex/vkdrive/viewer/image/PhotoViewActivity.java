/*
 * Shows image documents as a swipeable pager. onCreate turns the id list from the intent into
 * _listAllImages. Each id is looked up in the application's documents, then in its global-search
 * documents, and only ids whose extension is in extensions are kept. The pager then opens on the
 * document that was passed in. Through the PhotoViewer methods the activity exposes list items by
 * position, the fullscreen flag, the navigation bar height, whether the shared-element transition
 * has ended, and a path held back until that transition ends. Pulling a page fades the background
 * frame, and closing fades it out from the last pulled alpha.
 */
package com.lorledex.vkdrive.viewer.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentsStorage;
import com.lorledex.vkdrive.ui.CircularActivity;
import com.lorledex.vkdrive.util.Helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ooo.oxo.library.widget.PullBackLayout;

public class PhotoViewActivity extends CircularActivity
        implements PullBackLayout.Callback, com.lorledex.vkdrive.viewer.image.PhotoViewer {
    /**
     * Compared case-insensitively with each document's ext, so "JPG" matches "jpg" while "webp" is
     * skipped.
     */
    public static String[] extensions = new String[]{"jpg", "jpeg", "png", "bmp", "gif"};
    /**
     * Ids are resolved in _documents first and fall back to _documentsGlobal only when the first
     * lookup has no item or no doc.
     */
    private SparseArray<DocumentItem> _documents, _documentsGlobal;
    /**
     * Page position equals index in this list; it must not change after onCreate because the
     * adapter captured its size once.
     */
    private ArrayList<DocumentItem> _listAllImages;
    private ViewPager _viewpager;
    private ViewPagerAdapter _adapter;
    private Toolbar _toolbar;
    private View colorFrame;
    /**
     * Start value for the next background fade, so a fade after a pull continues from the pulled
     * alpha instead of jumping back to 1.
     */
    private float lastAlpha = 1;
    /**
     * Held until the enter transition ends, then applied to the current fragment and reset to
     * null.
     */
    private String _pathImagePost = null;
    private boolean _transitionEnded = false;
    private String _titleFormat;
    private int _navigationHeight;
    private int _current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_view);

        _titleFormat = getString(R.string.photo_view_of);

        // Only the y component, the bar's height, is kept.
        _navigationHeight = Helper.getNavigationBarSize(this).y;

        _documents = ((DocumentsStorage) getApplication()).getDocuments();
        _documentsGlobal = ((DocumentsStorage) getApplication()).getDocumentsGlobalSearch();

        _toolbar = findViewById(R.id.toolbar);
        _toolbar.setTitle("");
        _toolbar.setSubtitle("");
        setSupportActionBar(_toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setElevation(0);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        colorFrame = findViewById(R.id.colorContainer);

        // Both extras must be present; the id list is read without a null check.
        DocumentItem document = getIntent().getExtras().getParcelable("extra_doc");
        ArrayList<Integer> extra = getIntent().getIntegerArrayListExtra("extra_docs_list");

        _listAllImages = new ArrayList<>();

        // A leading id of 0 is dropped before lookup; later zeros are kept.
        if (extra.size() > 0 && extra.get(0) == 0)
            extra.remove(0);

        // Stays -1 until an image whose id equals the opened document's id is found; with
        // duplicate ids the first occurrence wins.
        int positionInArray = -1;
        for (Integer item : extra) {
            DocumentItem doc = _documents.get(item);
            if (doc == null || doc.getDoc() == null) {
                doc = _documentsGlobal.get(item);
                if (doc == null || doc.getDoc() == null)
                    continue;
            }

            boolean matched = false;
            for (String extension : extensions) {
                if (extension.equalsIgnoreCase(doc.getDoc().ext)) {
                    matched = true;
                    break;
                }
            }
            if (matched) {
                // Matching is by id, not by object, and duplicates are still added as separate
                // pages.
                if (positionInArray < 0 && doc.getDoc().id == document.getDoc().id)
                    positionInArray = _listAllImages.size();
                _listAllImages.add(doc);
            }
        }

        // The opened document is appended here and started on, which guarantees the adapter count
        // is never zero.
        if (positionInArray < 0) {
            // This branch also adds a document whose extension is not in extensions.
            positionInArray = _listAllImages.size();
            _listAllImages.add(document);
        }

        _viewpager = findViewById(R.id.viewpager);
        _viewpager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.photo_view_page_margin));
        // Keeps two pages on each side alive, the same range that setToolbarVisibility updates.
        _viewpager.setOffscreenPageLimit(2);

        // The count is fixed here; growing _listAllImages later would not add pages.
        _adapter = new ViewPagerAdapter(getSupportFragmentManager(), _listAllImages.size());
        _viewpager.setAdapter(_adapter);
        _viewpager.setCurrentItem(positionInArray);
        _viewpager.setPageTransformer(true, new ParallaxPageTransformer());
        _viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateToolbarTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The title is set explicitly because setCurrentItem ran before the page-change listener
        // was added.
        _current = positionInArray;
        updateToolbarTitle(_current);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // Set first so anything querying isTransitionEnded from now on loads directly
                    // instead of posting a path.
                    _transitionEnded = true;
                    if (_pathImagePost != null) {
                        ImageViewFragment fragment;
                        // If the current page's fragment is not registered yet, the path is
                        // discarded, since it is cleared either way.
                        fragment = _adapter.getFragment(_viewpager.getCurrentItem());
                        if (fragment != null)
                            fragment.applyImage(_pathImagePost);
                        _pathImagePost = null;
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
        } else {
            // Below Lollipop there is no shared-element transition, so loading is never deferred.
            _transitionEnded = true;
        }
    }

    private void updateToolbarTitle(int position) {
        // The title appears only with two or more images; e.g. position 2 of 5 passes 3 and 5 to
        // the format.
        if (_titleFormat != null && _listAllImages.size() > 1)
            _toolbar.setTitle(String.format(_titleFormat, position+1, _listAllImages.size()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 101 is handled, and only the first grant result is checked; a denial closes
        // the viewer.
        if (requestCode == 101 && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageViewFragment fragment;
                fragment = _adapter.getFragment(_viewpager.getCurrentItem());
                if (fragment != null)
                    fragment.load();
            } else
                close();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void close() {
        // Fills after so the frame stays transparent while the superclass close runs.
        AlphaAnimation alpha = new AlphaAnimation(lastAlpha, 0.0f);
        alpha.setDuration(300);
        alpha.setFillAfter(true);
        colorFrame.startAnimation(alpha);

        super.close();
    }

    @Override
    public void onPullCancel() {
    }

    @Override
    public void onPull(float progress) {
        // Progress is halved, so e.g. 0.6 gives alpha 0.7 and 1.0 gives 0.5; the frame never goes
        // below half opacity from pulling alone.
        final float alpha = 1.0f - progress / 2.0f;
        AlphaAnimation animation = new AlphaAnimation(lastAlpha, alpha);
        animation.setDuration(300);
        animation.setFillAfter(true);
        colorFrame.startAnimation(animation);
        lastAlpha = alpha;

        ImageViewFragment fragment;
        fragment = _adapter.getFragment(_viewpager.getCurrentItem());
        if (fragment != null)
            fragment.onPull(progress);
    }

    @Override
    public void onPullStart() {
    }

    @Override
    public void onPullComplete() {
        close();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        // Restores the system bars on exit; this also animates the toolbar in and updates nearby
        // fragments.
        setFullscreen(false);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setFullscreen19(boolean fullscreen) {
        View decorView = getWindow().getDecorView();
        if (fullscreen) {
            // Immersive flags hide both bars until the user swipes from an edge.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
            setToolbarVisibility(false);
        } else {
            // The layout flags stay, so content keeps drawing behind the bars and does not shift
            // when they reappear.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setToolbarVisibility(true);
        }
    }

    private void setToolbarVisibility(boolean visible) {
        if (visible) {
            _toolbar.setVisibility(View.VISIBLE);
            // Starts 300 px to the left and transparent, then slides and fades in.
            _toolbar.setTranslationX(-300);
            _toolbar.setAlpha(0.0f);
            _toolbar.animate().alpha(1.0f).translationX(0).setListener(null).setInterpolator(new DecelerateInterpolator ()).start();
        } else {
            ViewPropertyAnimator animator = _toolbar.animate().alpha(0.0f).translationX(-300);
            // GONE is set only after the fade finishes so the exit animation stays visible.
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    _toolbar.setVisibility(View.GONE);
                }
            });
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
        }

        // Update the current page and up to two pages on each side of it
        int start = _viewpager.getCurrentItem() - 2;
        if (start < 0)
            start = 0;
        ImageViewFragment fragment;
        // E.g. current 1 gives start 0 and pages 0 to 4; current 6 gives pages 4 to 8, capped at
        // the list size.
        for (int i = start; i < start + 5 && i < _listAllImages.size(); i++) {
            fragment = _adapter.getFragment(i);
            if (fragment != null)
                fragment.setFullscreen(visible);
        }
    }

    @SuppressWarnings("deprecation")
    private void setFullscreen(boolean fullscreen) {
        // KitKat and later use system UI flags; older versions toggle the window's
        // FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setFullscreen19(fullscreen);
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (fullscreen) {
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(lp);
                setToolbarVisibility(false);
            } else {
                lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(lp);
                setToolbarVisibility(true);
            }
        }
    }

    /**
     * Starts false and is flipped by each toggleFullscreen call before the UI is updated.
     */
    private boolean _fullscreen = false;

    @Override
    public void toggleFullscreen() {
        _fullscreen = !_fullscreen;
        setFullscreen(_fullscreen);
    }

    @Override
    public boolean isFullscreen() {
        return _fullscreen;
    }

    @Override
    public DocumentItem getDocumentFromList(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return _listAllImages.get(position);
    }

    @Override
    public float getNavigationHeight() {
        return _navigationHeight;
    }

    @Override
    public boolean isTransitionEnded() {
        return _transitionEnded;
    }

    @Override
    public void setPostPath(String path) {
        _pathImagePost = path;
    }

    /**
     * A separate nested type; the class implements the package-level PhotoViewer, named in full in
     * its declaration.
     */
    public interface PhotoViewer {
        void toggleFullscreen();
    }

    /**
     * Besides creating pages, remembers each instantiated fragment by position so the activity can
     * reach the live page.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Weak references let fragments be collected, so getFragment can return null even for a
         * visited position; entries are never removed.
         */
        private final SparseArray<WeakReference<ImageViewFragment>> mFragmentList = new SparseArray<>();
        private int count = 0;

        public ViewPagerAdapter(FragmentManager manager, int count) {
            super(manager);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment gets only its page position under EXTRA_INDEX.
            ImageViewFragment fragment = new ImageViewFragment();
            Bundle args = new Bundle();
            args.putInt(ImageViewFragment.EXTRA_INDEX, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns an existing fragment from the FragmentManager when it
            // has one, so registering here also covers fragments it restored rather than created.
            ImageViewFragment fragment = (ImageViewFragment) super.instantiateItem(container, position);
            mFragmentList.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        public ImageViewFragment getFragment(int position) {
            WeakReference<ImageViewFragment> wr = mFragmentList.get(position);
            if (wr != null)
                return wr.get();

            return null;
        }
    }

    /**
     * Moves each page's caption during swipes instead of moving the whole page.
     */
    public class ParallaxPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Pages fully off-screen get their alpha reset to 1.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(1.0f);
            } else if (position <= 1) { // [-1,1]
                // E.g. width 1000 and position 0.5 shift the caption 505 px; every page layout
                // must contain R.id.caption.
                view.findViewById(R.id.caption).setTranslationX(position * (pageWidth * 1.01f));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(1.0f);
            }
        }
    }
}
