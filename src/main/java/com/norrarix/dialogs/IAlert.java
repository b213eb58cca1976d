/*
 * Shows a blocking alert with a single OK button, built on the application Context. The title and
 * message come as resource ids or as plain strings. Because the dialog is not cancelable, the user
 * can only dismiss it with OK, which runs pListener.
 */
package com.norrarix.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.R;
import com.norrarix.utils.Application;

public class IAlert {

    /**
     * Resource-id overload: title and message are string resource ids.
     */
    public static void show(int title, int message, DialogInterface.OnClickListener pListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                Application.getContext()).setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.alert_button_ok, pListener);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * String overload for text that is built at run time; the OK label still comes from resources.
     */
    public static void show(String title, String message,
                            DialogInterface.OnClickListener pListener) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                Application.getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_button_ok, pListener);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
}
