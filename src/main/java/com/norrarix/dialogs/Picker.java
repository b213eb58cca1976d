package com.norrarix.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.utils.Application;

/**
 * Shows a plain list dialog on the application context; a tap on an item closes it and hands the
 * item's index to the listener together with the caller's tag.
 */
public class Picker {

    /**
     * Gets the picked index; the tag tells apart the pickers that share one listener.
     */
    public interface PickerDialogListener {
        public void onPick(String tag, int which);
    }

    public static void show(final PickerDialogListener listener, int titleRes, int itemsArrayRes,
                            final String tag) {

        // A dialog needs an activity window, so Application.getContext() must be the current
        // activity when this runs.
        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(
                Application.getContext()).setTitle(titleRes)
                .setItems(itemsArrayRes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's 0-based position in the items array.
                        listener.onPick(tag, which);
                    }
                });

        AlertDialog picker = pickerBuilder.create();
        picker.show();
    }
}
