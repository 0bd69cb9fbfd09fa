package com.lorledex.vkdrive.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for a list that does not scroll by itself, placed inside a row of another
 * list. With a wrap_content height it measures to the total height of its items: the
 * LinearLayoutManager of this support library already measures a wrap_content RecyclerView by
 * laying out all items (auto-measure), even with setHasFixedSize(true), so no override is needed.
 */
public class LinearManagerPreHeight extends LinearLayoutManager {

    public LinearManagerPreHeight(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
