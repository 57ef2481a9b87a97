/*
 * Shows the welcome message as an alert dialog with one button, whose label depends on a
 * "firstrun" argument. Pressing the button looks up a callback stored in the arguments under "CB"
 * and runs it with the current activity. Without arguments or a callback, the button only closes
 * the dialog.
 */
package com.brilador.pisiapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class WelcomeDialogFragment extends DialogFragment {
    /**
     * Serializable so the callback can be stored in the fragment's argument Bundle. It is handed
     * the dialog's activity, so it need not hold one, which would not serialize.
     */
    public interface MessageClosedCallback extends Serializable {
        void onClose(Activity activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog counts as a later visit and gets the close label.
        boolean firstrun = false;
        Bundle args = getArguments();
        if (args != null)
            firstrun = (boolean) args.getSerializable("firstrun");

        int closeButtonText = firstrun ? R.string.welcomeDialogStart : R.string.welcomeDialogClose;

        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.welcomeDialogTitle)
                .setMessage(R.string.welcomeDialogText)
                .setPositiveButton(closeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Read at click time from the fragment arguments, which are kept when the
                        // fragment is recreated, so the callback survives a configuration change.
                        Bundle args = getArguments();
                        if (args == null)   return;
                        MessageClosedCallback cb = (MessageClosedCallback) args.getSerializable("CB");
                        if (cb == null)     return;

                        cb.onClose(getActivity());
                    }
                });

        return builder.create();
    }
}
