/*
 * Shows a subclass's root view with a circular reveal and removes it with a circular hide on
 * Lollipop and later. On older versions it fades the view in, or hides it or finishes at once.
 * Subclasses assign _root and choose the circle's centre by overriding getCircularStartPercent,
 * given as fractions of the root's width and height. Both animations read the root's current size,
 * so they must run after layout. _finishing lets only one hide animation start. Two helpers set
 * the status bar colour.
 */
package com.lorledex.vkdrive.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.lorledex.vkdrive.R;

public abstract class CircularActivity extends AppCompatActivity{

    /**
     * Set to true when a Lollipop hide animation starts and never reset here, so later
     * circularHide calls return at once.
     */
    private boolean _finishing = false;

    /**
     * The animated view, assigned by subclasses in onCreate; both animations do nothing while it
     * is null.
     */
    protected View _root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void circularReveal(){
        // A time of zero keeps the animator's default duration, and a null view means nothing is
        // hidden afterwards.
        circularReveal(0, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void circularReveal(long time, final View hide){

        if(_root == null)
            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            PointF percent = getCircularStartPercent();

            // The start point is the fraction times the size: with the default (0.5, 0.5) on a
            // 1080×1920 root, the circle grows from (540, 960).
            int startX =  (int) (_root.getWidth() * percent.x);
            int startY = (int) (_root.getHeight() * percent.y);

            // The end radius is the longer side, 1920 for a 1080×1920 root.
            final float finalRadius = Math.max(_root.getWidth(), _root.getHeight());

            try {
                // An IllegalStateException from creating or starting the animator is caught, so
                // the fade below runs instead.
                Animator circularReveal = ViewAnimationUtils.createCircularReveal(_root, startX, startY, 0, finalRadius);

                if (time > 0)
                    circularReveal.setDuration(time);

                if (hide != null) {
                    circularReveal.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            hide.setVisibility(View.GONE);
                        }
                    });
                }

                // Made visible only here, just before the circle starts, because subclasses start
                // with the root INVISIBLE.
                _root.setVisibility(View.VISIBLE);
                circularReveal.start();
                // Returning skips the fade, which is only for older versions or a failed reveal.
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Fades from fully transparent to opaque with the default duration.
        _root.setAlpha(0f);
        _root.animate().alpha(1f).start();
        _root.setVisibility(View.VISIBLE);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void circularHide(){
        // Passing true finishes the activity once the circle closes.
        circularHide(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void circularHide(final boolean close){
        if(_finishing || _root == null)
            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            // Set before the animation starts, so a second back press during it returns at the
            // guard above.
            _finishing = true;

            PointF percent = getCircularStartPercent();

            int startX =  (int) (_root.getWidth() * percent.x);
            int startY = (int) (_root.getHeight() * percent.y);
            // The circle shrinks from a radius equal to the root's width down to zero.
            final float finalRadius = _root.getWidth();

            final Animator circularReveal = ViewAnimationUtils.createCircularReveal(_root, startX, startY, finalRadius, 0);
            circularReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // GONE after the end keeps the view from showing again once the animator no
                    // longer clips it.
                    _root.setVisibility(View.GONE);
                    if(close)
                        close();
                }
            });

            circularReveal.start();

        }else if(close) {
            close();
        }else
            _root.setVisibility(View.GONE);

    }

    /**
     * finishAfterTransition plays the window's exit transition, such as PickFileActivity's fade,
     * before finishing.
     */
    protected void close(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();

    }

    /**
     * The default centre is the middle of the root; overrides return fractions from 0 to 1.
     */
    protected PointF getCircularStartPercent() {
        return new PointF(.5f, .5f);
    }

    public void colorStatusBarDark(){

        // Does nothing below Lollipop; from M the colour is resolved against the activity theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int color;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                color =  getResources().getColor(R.color.colorPrimaryDark, getTheme());
            }else{
                color = getResources().getColor(R.color.colorPrimaryDark);
            }
            getWindow().setStatusBarColor(color);
        }

    }

    public void colorStatusBarNormal(){

        // Same steps as colorStatusBarDark, using textGrayInactive.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int color;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                color =  getResources().getColor(R.color.textGrayInactive, getTheme());
            }else{
                color = getResources().getColor(R.color.textGrayInactive);
            }
            getWindow().setStatusBarColor(color);
        }

    }
}
