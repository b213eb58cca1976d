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
 * List adapter for a tag's move history rows showing when the tag moved and how many moves the
 * tag counted at that time.
 */
public class MoveHistory extends CursorAdapter {

    public MoveHistory(Context context, Cursor c, boolean autoRequery) {
        // The cursor must carry "date" and "history" columns. With autoRequery true, CursorAdapter
        // requeries whenever the data changes.
        super(context, c, autoRequery);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the list adds the row itself; parent only supplies the
        // layout params.
        return inflater.inflate(R.layout.listitem_moves, parent, false);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // "date" is stored already formatted as local date-time text.
        final TextView mvDateLabel = (TextView) view.findViewById(R.id.mvDateLabel);
        mvDateLabel.setText(cursor.getString(cursor.getColumnIndex("date")));

        final TextView mvCountLabel = (TextView) view.findViewById(R.id.mvCountLabel);
        mvCountLabel.setText(cursor.getString(cursor.getColumnIndex("history")));
    }
}
