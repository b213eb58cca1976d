/*
 * Shows a two-button confirm dialog built on the application Context. It cannot be cancelled, so
 * the user must pick positive or negative, and each choice runs its own listener. The overloads
 * differ only in the button labels and the message type, and the shortest one delegates with
 * default OK and Cancel labels.
 */
package com.norrarix.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.R;
import com.norrarix.utils.Application;

public class Prompt {

    /**
     * Uses alert_button_ok and alert_button_cancel as labels and passes everything on to the
     * six-argument overload.
     */
    public static void show(int title, int message, DialogInterface.OnClickListener pListener,
                            DialogInterface.OnClickListener nListener) {

        Prompt.show(title, message, R.string.alert_button_ok,
                R.string.alert_button_cancel, pListener, nListener);
    }

    /**
     * All four texts are string resource ids; a null listener still lets the button close the
     * dialog.
     */
    public static void show(int title, int message, int ptext, int ntext,
                            DialogInterface.OnClickListener pListener, DialogInterface.OnClickListener nListener) {

        AlertDialog.Builder promptBuilder = new AlertDialog.Builder(
                Application.getContext()).setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(ptext, pListener)
                .setNegativeButton(ntext, nListener);

        AlertDialog alert = promptBuilder.create();
        alert.show();
    }

    /**
     * Same as the overload above, but the message is a run-time string and the title and labels
     * stay resource ids.
     */
    public static void show(int title, String message, int ptext, int ntext,
                            DialogInterface.OnClickListener pListener, DialogInterface.OnClickListener nListener) {

        AlertDialog.Builder promptBuilder = new AlertDialog.Builder(
                Application.getContext()).setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(ptext, pListener)
                .setNegativeButton(ntext, nListener);

        AlertDialog alert = promptBuilder.create();
        alert.show();
    }
}
