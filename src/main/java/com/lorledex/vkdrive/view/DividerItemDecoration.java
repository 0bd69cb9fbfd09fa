/*
 * Reserves space below each list row except the last and paints the divider drawable into that
 * space, under the rows. getItemOffsets and onDraw use the same test, adapter position below
 * getItemCount() - 1, so a divider is drawn only where room was made for it.
 */
package com.lorledex.vkdrive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the drawable, at its intrinsic height, between the rows of a vertical list. None is drawn
 * after the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable _divider;

    public DividerItemDecoration(Context context, int drawableRes) {
        _divider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With five items, positions 0 to 3 get a bottom offset and position 4 none; a child with
        // no adapter position (-1) counts as not last.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, _divider.getIntrinsicHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider with its row while item animations move it.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            _divider.setBounds(left, top, right, top + _divider.getIntrinsicHeight());
            _divider.draw(c);
        }
    }
}
