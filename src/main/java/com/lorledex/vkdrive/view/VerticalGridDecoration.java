package com.lorledex.vkdrive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Draws the drawable between the columns of a vertical StaggeredGridLayoutManager grid, at its
 * intrinsic width, and, when betweenRows is set, also between its rows at its intrinsic height.
 * AccountFragment sets betweenRows for grids of two columns or fewer.
 */
public class VerticalGridDecoration extends RecyclerView.ItemDecoration {
    private final Drawable _divider;
    private final boolean _betweenRows;
    private final Rect _offsets = new Rect();

    public VerticalGridDecoration(Context context, int drawableRes, boolean betweenRows) {
        _divider = ContextCompat.getDrawable(context, drawableRes);
        _betweenRows = betweenRows;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        getOffsets(outRect, view, parent, state);
    }

    /**
     * A divider to the right of every cell but those of the last column, and one below every cell
     * but those of the last row.
     */
    private void getOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spans = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        int right = params.getSpanIndex() < spans - 1 ? _divider.getIntrinsicWidth() : 0;
        int bottom = 0;
        if (_betweenRows) {
            // Items fill the grid row by row, so the last row holds the last count % spans items
            // (a full row when that is 0).
            int count = state.getItemCount();
            int lastRow = count % spans == 0 ? spans : count % spans;
            if (parent.getChildAdapterPosition(view) < count - lastRow) {
                bottom = _divider.getIntrinsicHeight();
            }
        }
        outRect.set(0, 0, right, bottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            getOffsets(_offsets, child, parent, state);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin;
            int top = child.getTop() - params.topMargin;
            int right = child.getRight() + params.rightMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            if (_offsets.right > 0) {
                _divider.setBounds(right, top, right + _offsets.right, bottom + _offsets.bottom);
                _divider.draw(c);
            }
            if (_offsets.bottom > 0) {
                _divider.setBounds(left, bottom, right, bottom + _offsets.bottom);
                _divider.draw(c);
            }
        }
    }
}
