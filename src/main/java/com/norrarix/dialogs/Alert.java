package com.norrarix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.norrarix.R;
import com.norrarix.utils.Application;

/**
 * Shows a single-button OK alert as a dialog fragment of the activity held by
 * Application.getContext(). It belongs to the activity, not to the calling fragment, so a form
 * that goes back right after showing it still leaves the alert on screen.
 */
public class Alert extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * The tag names the dialog fragment in the activity's FragmentManager.
     */
    public static void show(int titleRes, int messageRes, String tag) {
        Bundle args = new Bundle();
        // Only resource ids go into the arguments, which survive activity recreation, so a
        // restored dialog rebuilds the same title and message.
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);

        Alert alert = new Alert();
        alert.setArguments(args);
        // Application.getContext() must be an Activity here, or this cast throws
        // ClassCastException.
        alert.show(((Activity) Application.getContext()).getFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener of its own: the dialog closes and nothing else happens.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.alert_button_ok, null)
                .create();
    }
}
