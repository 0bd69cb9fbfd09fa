// Stand-in for the AutoLabelUI library (com.dpizarro.autolabel.library), which no Maven registry
// serves. Written from this app's caller only (DialogFragmentEditDoc): a label shows its text and
// a cross; the caller looks up the inner LinearLayout by R.id.llLabel and the cross by R.id.ivCross.
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorledex.vkdrive.R;

public class Label extends FrameLayout {
    private final TextView _text;
    private final ImageView _cross;

    public Label(Context context, String text) {
        super(context);
        LinearLayout llLabel = new LinearLayout(context);
        llLabel.setId(R.id.llLabel);
        llLabel.setOrientation(LinearLayout.HORIZONTAL);
        llLabel.setGravity(Gravity.CENTER_VERTICAL);

        _text = new TextView(context);
        _text.setText(text);
        llLabel.addView(_text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _cross = new ImageView(context);
        _cross.setId(R.id.ivCross);
        llLabel.addView(_cross, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(llLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return _text.getText().toString();
    }

    void setIconCross(int drawableRes) {
        _cross.setImageResource(drawableRes);
    }

    void setOnCrossClickListener(OnClickListener listener) {
        _cross.setOnClickListener(listener);
    }
}
