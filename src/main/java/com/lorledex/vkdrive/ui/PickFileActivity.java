/*
 * Hosts a PickFileFragment in the frame. On first creation the frame appears with a circular
 * reveal from the bottom-left corner, and the toolbar title shows the home label followed by the
 * path the adapter reports through onPathChanged. The back button goes first to the fragment. When
 * the fragment declines it, or when the up button is pressed, the result is RESULT_CANCELED and
 * the frame closes with a circle before the activity finishes.
 */
package com.lorledex.vkdrive.ui;

import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.ui.adapter.PickFileAdapter;
import com.lorledex.vkdrive.ui.fragments.PickFileFragment;

import java.lang.ref.WeakReference;

public class PickFileActivity extends CircularActivity implements PickFileAdapter.FilePathListener {

    public static final String EXTRA_FILES = "extra_files";

    /**
     * Held weakly and looked up again after recreation, so the activity never keeps a fragment the
     * manager has dropped.
     */
    private WeakReference<PickFileFragment> _fragmentWeak;
    private TextView _title;
    private String _home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // These fades are what finishAfterTransition plays when CircularActivity.close runs.
            getWindow().setEnterTransition(new Fade(Fade.IN));
            getWindow().setExitTransition(new Fade(Fade.OUT));
        }

        setContentView(R.layout.activity_pick_file);

        _root = findViewById(R.id.frame);

        // Only on first creation; after a rotation the frame stays visible with no animation.
        if(savedInstanceState == null) {
            _root.setVisibility(View.INVISIBLE);
            final ViewTreeObserver observer = _root.getViewTreeObserver();

            // The reveal waits for the first layout, because the root has no size before it. The
            // listener removes itself after one call so that later layouts do not reveal again;
            // removeGlobalOnLayoutListener is the name before API 16.
            if (observer.isAlive())
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularReveal();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            _root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            _root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _title = findViewById(R.id.toolbar_title);
        _home = getString(R.string.home);

        if(savedInstanceState == null) {
            PickFileFragment fragment = new PickFileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
            _fragmentWeak = new WeakReference<>(fragment);
        } else
            _fragmentWeak = new WeakReference<>((PickFileFragment) getSupportFragmentManager().findFragmentById(R.id.frame));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            setResult(RESULT_CANCELED);
            circularHide();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        if(_fragmentWeak != null) {
            PickFileFragment fragment = _fragmentWeak.get();
            // The fragment returns true when it has handled back itself.
            if (fragment != null && fragment.onBackPressed())
                handled = true;
        }

        if(!handled){
            setResult(RESULT_CANCELED);
            circularHide();
        }
    }

    @Override
    protected PointF getCircularStartPercent() {
        // (0, 1) is the bottom-left corner: on a 1080×1920 root the circle starts at (0, 1920).
        return new PointF(0f, 1f);
    }


    @Override
    public void onPathChanged(String path) {
        // Plain concatenation with no separator added between the home label and the path.
        _title.setText(_home + path);
    }

}
