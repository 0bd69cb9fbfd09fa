// Stand-in for the AutoLabelUI library (com.dpizarro.autolabel.library), which no Maven registry
// serves. Written from this app's caller only (DialogFragmentEditDoc): a view group holding one
// Label child per tag, laid out in wrapping rows; tapping a label's cross removes it.
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AutoLabelUI extends ViewGroup {
    private int _iconCross = 0;
    private final int _spacing;

    public AutoLabelUI(Context context) {
        this(context, null);
    }

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        _spacing = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setIconCross(int drawableRes) {
        _iconCross = drawableRes;
        for (Label label : getLabels())
            label.setIconCross(drawableRes);
    }

    public void addLabel(String text) {
        final Label label = new Label(getContext(), text);
        if (_iconCross != 0)
            label.setIconCross(_iconCross);
        label.setOnCrossClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(label);
            }
        });
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Label)
                labels.add((Label) child);
        }
        return labels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + _spacing;
                rowHeight = 0;
            }
            x += w + _spacing;
            usedWidth = Math.max(usedWidth, x - _spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + _spacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + _spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
