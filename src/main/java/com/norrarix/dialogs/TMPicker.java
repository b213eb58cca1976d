package com.norrarix.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TimePicker;

import com.norrarix.utils.Device;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time picker dialog that writes the chosen time as "HH:mm" into the EditText given by setView.
 * It opens on the time already in that field, or on the current time when the field is empty.
 */
public class TMPicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private EditText target;

    /**
     * Must be called before the dialog is shown; onCreateDialog and onTimeSet both use the field.
     */
    public void setView(EditText target) {
        this.target = target;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty or unreadable field parses to the current time.
        Calendar c = Device.Utils.getTimeFromTimeString(target.getText().toString());

        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Device.Utils.getTimeFromTimeString reads this same pattern back.
        target.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
    }
}
