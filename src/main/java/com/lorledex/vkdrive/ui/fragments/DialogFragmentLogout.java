/*
 * Shows a logout confirmation with a checkbox. On confirm, it passes the checkbox state back to
 * the fragment that opened it as an Intent extra, together with a logout result code. Cancel does
 * nothing beyond closing the dialog.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lorledex.vkdrive.R;

/**
 * Диалог для выхода из приложения.
 */
public class DialogFragmentLogout extends AppCompatDialogFragment {
    /**
     * Boolean extra that tells whether the checkbox was ticked when logout was confirmed.
     */
    public static final String EXTRA_DELETE_ALL = "extra_delete_all";


    /**
     * Takes no arguments; the caller must set a target fragment before showing the dialog.
     */
    public static DialogFragmentLogout newInstance() {
        return new DialogFragmentLogout();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_logout, null);

        final CheckBox checkbox = view.findViewById(R.id.checkbox);
        return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setView(view)
                .setPositiveButton(R.string.logout_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent data = new Intent();
                        // The checkbox is read at click time, so the extra carries its state at
                        // the moment of confirmation.
                        data.putExtra(EXTRA_DELETE_ALL, checkbox.isChecked());

                        // The result goes straight to the target fragment, so one must be set
                        // before the dialog is shown. The receiver has to test for result code
                        // RESULT_LOGOUT.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), AccountFragment.RESULT_LOGOUT, data);

                        // Closes the dialog even if the host's state has already been saved, where
                        // a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }
}
