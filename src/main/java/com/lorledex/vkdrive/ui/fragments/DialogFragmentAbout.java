/*
 * Builds the about dialog. onCreateDialog inflates a layout, fills its version line from the
 * package manager and its license line from an HTML string resource, then wraps the view in an
 * AlertDialog with one OK button. AccountFragment creates it through newInstance and shows it from
 * its menu.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorledex.vkdrive.R;

/**
 * Dialog about
 */
public class DialogFragmentAbout extends AppCompatDialogFragment {

    /**
     * Initialize
     *
     * @return new instance
     */
    public static DialogFragmentAbout newInstance() {
        return new DialogFragmentAbout();
    }

    /**
     * Create dialog
     *
     * @param savedInstanceState instance state
     * @return new dialog instance
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Null root because the dialog view has no parent yet; the SuppressLint annotation
        // silences the lint warning about that.
        View v = inflater.inflate(R.layout.dialog_about, null);
        TextView version = v.findViewById(R.id.text_version);
        try {
            // Shows "v." followed by the installed versionName; if the lookup throws
            // NameNotFoundException, the label keeps whatever text the layout gives it.
            version.setText(String.format("v.%s", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        TextView license = v.findViewById(R.id.text_license);
        // fromHtml turns the markup into spans, and the movement method below makes links in them
        // open on tap rather than render as inert text.
        license.setText(Html.fromHtml(getString(R.string.about_used_resources_license)));
        license.setClickable(true);
        license.setMovementMethod(LinkMovementMethod.getInstance());
        return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.app_name)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty because AlertDialog dismisses itself after a button click.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Do nothing.
                    }
                })
                .create();
    }
}
