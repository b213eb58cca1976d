/*
 * Turns cursor rows into list rows: newView inflates a row layout whenever the list needs a fresh
 * view, and bindView fills that view's two labels from the cursor's current row. Columns are
 * looked up by name, so the cursor must include "time_zone_name", "start_time" and "end_time".
 */
package com.norrarix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norrarix.R;

/**
 * List adapter for a SafeZone's TimeZone rows showing the name and the "HH:mm" window.
 */
public class TZones extends CursorAdapter {

    /**
     * Filled with the "start_time" and "end_time" columns, for example "08:00 - 17:30".
     */
    protected static final String LABEL_TIME = "%s - %s";

    public TZones(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing parent with false takes its layout params without attaching the row; the list
        // adds the row itself.
        return inflater.inflate(R.layout.listitem_timezones, parent, false);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final TextView tzNameLabel = (TextView) view.findViewById(R.id.tzNameLabel);
        tzNameLabel.setText(cursor.getString(cursor.getColumnIndex("time_zone_name")));

        final TextView tzTimeLabel = (TextView) view.findViewById(R.id.tzTimeLabel);
        // Start and end are shown as their stored text; nothing here reformats them or checks that
        // the start comes before the end.
        tzTimeLabel.setText(String.format(LABEL_TIME,
                cursor.getString(cursor.getColumnIndex("start_time")),
                cursor.getString(cursor.getColumnIndex("end_time"))));
    }
}
