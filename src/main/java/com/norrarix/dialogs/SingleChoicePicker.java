package com.norrarix.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.R;
import com.norrarix.utils.Application;

/**
 * Shows a single-choice list with OK and Cancel on the application context. Each tap reports the
 * item at once; OK and Cancel then report the checked index. The back key cannot dismiss it, so
 * one of the two buttons always decides.
 */
public class SingleChoicePicker {

    /**
     * onItemClick gets the tapped row. The button callbacks get the checked row, or -1 when none
     * is checked (checkedItem -1 and no tap).
     */
    public interface SingleChoicePickerDialogListener {
        public void onItemClick(String tag, int which);

        public void onPositiveButtonClick(String tag, int which);

        public void onNegativeButton(String tag, int which);
    }

    /**
     * The listener is typed as a Picker listener because callers hold their container that way;
     * it must also implement SingleChoicePickerDialogListener, or the cast here throws.
     */
    public static void show(Picker.PickerDialogListener listener, int titleRes, int itemsArrayRes,
                            int checkedItem, final String tag) {

        final SingleChoicePickerDialogListener cListener = (SingleChoicePickerDialogListener) listener;

        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(
                Application.getContext()).setTitle(titleRes).setCancelable(false)
                .setSingleChoiceItems(itemsArrayRes, checkedItem, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only checks the row; the dialog stays open until OK or Cancel.
                        cListener.onItemClick(tag, which);
                    }
                })
                .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cListener.onPositiveButtonClick(tag, getCheckedItem(dialog));
                    }
                })
                .setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel also reports the checked row, which may be one tapped after
                        // opening, so the caller decides what to roll back.
                        cListener.onNegativeButton(tag, getCheckedItem(dialog));
                    }
                });

        AlertDialog picker = pickerBuilder.create();
        picker.show();
    }

    /**
     * The button's own "which" is the button id, so the checked row is read from the list.
     */
    private static int getCheckedItem(DialogInterface dialog) {
        // ListView.INVALID_POSITION (-1) when no row is checked.
        return ((AlertDialog) dialog).getListView().getCheckedItemPosition();
    }
}
