/*
 * Lists web search history entries, each row showing a time and a GPS position taken from its
 * decoded "data" column. Unlike the SOS adapters, it reads the time from the map's "time" key, not
 * from a cursor column.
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
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Device;

import java.util.HashMap;

public class WebSearchHistory extends CursorAdapter {

    protected static final String LABEL_LOCATION = "GPS(%s, %s)";
    /**
     * Holds the map of whichever row was bound last; each bindView overwrites it.
     */
    HashMap<String,String> dData;

    public WebSearchHistory(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.listitem_websearchhistory, parent, false);
        bindView(v, context, cursor);
        return v;
    }
    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        dData = AppLogHandler.decode(cursor.getString(cursor.getColumnIndex("data")));

        final TextView dTimeLabel = (TextView) view.findViewById(R.id.dDateTimeLabel);
        // The "time" value is epoch seconds as text; a missing or non-numeric value throws
        // NumberFormatException.
        dTimeLabel.setText(Device.Utils.getLocalDateTimeFromTimeInSeconds(Long.valueOf(dData.get("time"))));

        final TextView dLocationLabel = (TextView) view.findViewById(R.id.dLocationLabel);
        // Same "GPS(lat, lng)" format, e.g. "GPS(12.5, 77.6)".
        dLocationLabel.setText(String.format(LABEL_LOCATION, dData.get("lat"), dData.get("lng")));
    }

}
