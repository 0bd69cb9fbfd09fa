// Stand-in for the SuperSLiM library (com.tonicartos.superslim), which no Maven registry serves.
// Written from this app's callers only (DocsListFragment, DocsListAdapter, SearchAdapter):
// a plain vertical LinearLayoutManager does the layout; its item views carry
// LayoutManager.LayoutParams so that SearchAdapter can cast them and set the section data.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof RecyclerView.LayoutParams)
            return new LayoutParams((RecyclerView.LayoutParams) lp);
        if (lp instanceof ViewGroup.MarginLayoutParams)
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    /**
     * Item layout params holding the section data; the linear layout itself does not need them.
     */
    public static class LayoutParams extends RecyclerView.LayoutParams {
        private int _slm = LinearSLM.ID;
        private int _firstPosition = 0;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(RecyclerView.LayoutParams source) {
            super(source);
        }

        public void setSlm(int slm) {
            _slm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            _firstPosition = firstPosition;
        }
    }
}
