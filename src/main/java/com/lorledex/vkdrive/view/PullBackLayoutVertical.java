package com.lorledex.vkdrive.view;

import android.content.Context;
import android.util.AttributeSet;

import ooo.oxo.library.widget.PullBackLayout;

/**
 * The vertical pull-back layout of the photo viewer: the shown image is dragged down to close.
 */
public class PullBackLayoutVertical extends PullBackLayout {

    public PullBackLayoutVertical(Context context) {
        super(context);
    }

    public PullBackLayoutVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
