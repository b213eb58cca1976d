/*
 * Turns cursor rows into list rows: newView inflates a row layout whenever the list needs a fresh
 * view, and bindView fills that view's two labels from the cursor's current row. Columns are
 * looked up by name, so the cursor must include "zone_name" and "radius".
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
 * List adapter for a tag's SafeZone rows showing the zone name and its radius in metres.
 */
public class SZones extends CursorAdapter {

    /**
     * Filled with the "radius" column, for example "300 m".
     */
    protected static final String LABEL_RADIUS = "%s m";

    public SZones(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing parent with false takes its layout params without attaching the row; the list
        // adds the row itself.
        return inflater.inflate(R.layout.listitem_safezones, parent, false);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final TextView szNameLabel = (TextView) view.findViewById(R.id.szNameLabel);
        szNameLabel.setText(cursor.getString(cursor.getColumnIndex("zone_name")));

        final TextView szRadiusLabel = (TextView) view.findViewById(R.id.szRadiusLabel);
        // The radius is read as text and goes into LABEL_RADIUS unchanged, so a stored 300 shows
        // as "300 m".
        szRadiusLabel.setText(String.format(LABEL_RADIUS, cursor.getString(cursor.getColumnIndex("radius"))));
    }
}
