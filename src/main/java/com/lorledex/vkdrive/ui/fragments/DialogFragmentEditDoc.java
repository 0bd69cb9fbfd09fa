/*
 * Builds a dialog for renaming one or more documents and editing their tags, then passes the new
 * name and a comma-separated tag string to the document manager for each document. The name field
 * starts with the first document's title. Tags are typed into a text field and turned into
 * removable labels, either when a comma is typed (through the shared text watcher) or when the
 * keyboard's Go action is pressed. Both paths go through checkAndAddTag, which relies on tags and
 * paddingHorizontal having been set in onCreateDialog first.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.DocumentManager;
import com.lorledex.vkdrive.logic.DocumentsControl;
import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.Label;

import java.util.ArrayList;

public class DialogFragmentEditDoc extends AppCompatDialogFragment {
    public final static String ARGS_FILENAME = "args_filename";
    public final static String ARGS_DOCS = "args_docs";
    public final static String ARGS_TAGS = "args_tags";

    /**
     * Set in onCreateDialog and shared with the text watcher and the Go handler, which rewrite its
     * text after finished tags have been moved into labels.
     */
    private EditText editTags;
    private AutoLabelUI tags;
    /**
     * Horizontal padding in pixels, read from a dimension resource; label text gets twice this on
     * the left, and the cross icon gets it on all sides.
     */
    private int paddingHorizontal;

    public static DialogFragmentEditDoc newInstance(ArrayList<DocumentItem> docs) {
        DialogFragmentEditDoc fragment = new DialogFragmentEditDoc();
        // Arguments are only set when the list has items; the first document's title becomes the
        // pre-filled name that is later applied to all of them.
        if (docs.size() > 0) {
            Bundle args = new Bundle();
            args.putString(ARGS_FILENAME, docs.get(0).getDoc().title);
            args.putParcelableArrayList(ARGS_DOCS, docs);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<DocumentItem> items = getArguments().getParcelableArrayList(ARGS_DOCS);
        String name = getArguments().getString(ARGS_FILENAME);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_edit_document, null);

        final EditText edit = view.findViewById(R.id.edit_rename);
        edit.setText(name);
        // Puts the cursor after the existing title so typing continues from its end.
        edit.setSelection(name.length());

        editTags = view.findViewById(R.id.edit_tags);

        tags = view.findViewById(R.id.label_view);
        tags.setBackgroundResource(R.drawable.tab_tag_background);
        tags.setIconCross(R.drawable.ic_cross);

        paddingHorizontal = (int) getResources().getDimension(R.dimen.activity_margin_half);

        editTags.addTextChangedListener(textWatcher);
        editTags.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
               boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // With addAll the whole text, commas included, becomes a single label and an
                    // empty string comes back, which clears the field; an empty field returns null
                    // and is left as it is.
                    String string = checkAndAddTag(textView.getText(), true);
                    if (string != null) {
                        // The watcher is detached while the text is replaced, because otherwise
                        // setText would call onTextChanged and scan the new text again.
                        editTags.removeTextChangedListener(textWatcher);
                        editTags.setText(string);
                        editTags.addTextChangedListener(textWatcher);
                    }
                    // Any Go action counts as handled, even on an empty field, so the default
                    // editor action does not run.
                    handled = true;
                }
                return handled;
            }
        });

        return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.menu_rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StringBuilder builder = new StringBuilder();
                        // Joins the labels with commas and adds any text still in the field as the
                        // last tag: labels x and y with text z give x,y,z; with no text the
                        // trailing comma is dropped, giving x,y; with neither the result is empty.
                        for (Label l : tags.getLabels()) {
                            builder.append(l.getText());
                            builder.append(',');
                        }
                        if (editTags.getText().length() > 0) {
                            builder.append(editTags.getText().toString());
                        } else if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }

                        // The same new name and tag string are applied to every document in the
                        // list.
                        sendResult(items, edit.getText().toString(), builder.toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only a typed comma produces labels here, and any text after the last comma stays in
            // the field.
            String string = checkAndAddTag(s, false);
            if (string != null) {
                if (editTags != null) {
                    editTags.removeTextChangedListener(this);
                    editTags.setText(string);
                    editTags.addTextChangedListener(this);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    public void sendResult(ArrayList<DocumentItem> docs, String name, String tags) {
        // Nothing happens if the hosting activity does not implement DocumentsControl; otherwise
        // each document is renamed in turn.
        if (getActivity() instanceof DocumentsControl) {
            DocumentManager manager = ((DocumentsControl)getActivity()).getDocumentManager();
            for (int i = 0; i < docs.size(); i++) {
                manager.renameDocument(docs.get(i), name, tags);
            }
        }
    }

    // Turns each comma-terminated part (or the whole text if addAll) into a label;
    // returns the remaining text, or null if no label was added.
    private String checkAndAddTag(CharSequence inString, boolean addAll) {
        if (inString.length() > 0) {
            String string = inString.toString();
            int pos;
            if (addAll) {
                pos = string.length();
            } else {
                // Example with a, b,c: pos 1 adds label a and leaves " b,c"; pos 2 adds label b
                // and leaves c; no comma remains, so c is returned to the field.
                pos = string.indexOf(',');
            }
            if (pos >= 0) {
                while (pos >= 0) {
                    // Each part is trimmed before it becomes a label, and the new label's view is
                    // taken to be the last child of the label container.
                    tags.addLabel(string.substring(0, pos).trim());
                    View child = tags.getChildAt(tags.getChildCount() -1);
                    LinearLayout llLabel = child.findViewById(R.id.llLabel);
                    if (llLabel != null) {
                        llLabel.setPadding(paddingHorizontal * 2, 0, paddingHorizontal, 0);
                    }
                    ImageView cross = child.findViewById(R.id.ivCross);
                    if (cross != null) {
                        cross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        cross.setPadding(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingHorizontal);
                    }
                    // In addAll mode pos equals the length, so there is no comma to skip; the text
                    // is used up and the loop ends after this one label.
                    if (pos >= string.length()) {
                        string = "";
                        break;
                    }
                    // Drops the part just used and its comma before looking for the next comma.
                    string = string.substring(pos + 1);
                    pos = string.indexOf(',');
                }
                return string;
            }
        }
        return null;
    }
}
