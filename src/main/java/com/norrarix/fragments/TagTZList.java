/*
 * Shows the time zones stored for one safe zone and lets the user swipe a row away or open a form
 * to add one. The fragment's arguments bundle carries the ids: "app_safe_id" selects which rows
 * are listed and "app_tag_id" selects the in-memory tag that is kept in step on delete. The bundle
 * is written into saved state and copied back on re-creation if it is empty. A swipe deletes the
 * row from the database and the tag, then re-queries and swaps the adapter cursor, and
 * listViewToggle switches between the list and the "add item" text after each load.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.adapters.TZones;
import com.norrarix.listeners.SwipeDismiss;
import com.norrarix.tablegateways.TimeZones;
import com.norrarix.utils.Application;
import com.norrarix.utils.TagManager;

public class TagTZList extends Fragment {

    protected final static String TAG = "Fragment.TagSZList";

    // Database related objects
    private TimeZones cTimeZones = new TimeZones();
    /**
     * Assigned only by reloadTimeZones, because the first load keeps its cursor in a local
     * variable, so this field stays null until the first swipe dismissal.
     */
    private Cursor tZones;
    private TZones tzAdapter;
    private ListView listView;
    private TextView tView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was created with an arguments bundle; it is refilled from saved
        // state only when empty, so arguments that are already set take precedence.
        if (savedInstanceState != null && getArguments().isEmpty()) {
            getArguments().putAll(savedInstanceState);
        }

        this.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Copies every argument into the saved state so that onCreate can restore the ids after
        // re-creation.
        savedInstanceState.putAll(getArguments());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timezones, container, false);

        // Get the action bar
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_actionbar_tagSettings);
        actionBar.setSubtitle(R.string.title_actionbar_tagTimeZone);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Build and set list object
        listView = (ListView)rootView.findViewById(R.id.timeZoneList);

        // Reads "app_timezone_id" from the cursor row at the swiped position, deletes the matching
        // database rows, removes that id from the tag's TZ collection, then re-queries so the list
        // and the empty-text toggle reflect the change; it returns null rather than an Undoable.
        SwipeDismiss listItemTouchListener =  new SwipeDismiss(listView, new SwipeDismiss.OnDismiss() {

            @Override
            public SwipeDismiss.Undoable onDismiss(AbsListView listView, int position) {

                // Get list item
                Cursor item = (Cursor)listView.getAdapter().getItem(position);
                String tzId = item.getString(item.getColumnIndex("app_timezone_id"));

                // Delete row from database
                ContentValues contentValues = new ContentValues();
                contentValues.put("app_timezone_id", tzId);
                // The where clause with tzId as its argument selects the rows to delete, for
                // example every row whose app_timezone_id equals the swiped row's id.
                cTimeZones.delete(contentValues, "app_timezone_id = ?", new String[]{tzId});

                // Delete row from TagManager
                TagManager.getTagById(getArguments().getLong("app_tag_id")).getTZ().remove(tzId);

                // Reload view
                reloadTimeZones();

                return null;
            }

        });
        listView.setOnTouchListener(listItemTouchListener);

        // Build and set TextView object
        tView = (TextView)rootView.findViewById(R.id.addItem);
        // Fills the add-item format string with the literal "TimeZone".
        tView.setText(
            String.format(
                Application.getStringResourceById(R.string.text_addItem),
                "TimeZone"));

        // Build and set adapter to the list
        loadTimeZones();

        // Return view
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;

        switch (item.getItemId()) {

            case R.id.tag_addTimeZone:

                // The form receives this fragment's arguments, so it sees the same safe zone and
                // tag ids. The back stack entry lets Back return to this list.
                final TagTZForm fragment = new TagTZForm();
                fragment.setArguments(getArguments());

                // Requires the application context to be an Activity; any other context makes this
                // cast throw.
                FragmentManager fragmentManager = ((Activity)Application.getContext()).getFragmentManager();
                fragmentManager.beginTransaction().replace(
                    R.id.content_frame,
                    fragment, null)
                    .addToBackStack(null)
                    .commit();

                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears whatever is already in the menu before inflating, so only the time zone items are
        // shown.
        menu.clear();
        menuInflater.inflate(R.menu.timezones, menu);
    }

    /**
     * Loads the safe zone's timezones for listview
     */
    private void loadTimeZones(){

        // Must run after listView and tView are assigned in onCreateView, because listViewToggle
        // uses both views.
        Cursor tZones = cTimeZones.fetchTimeZonesBySZId(getArguments().getLong("app_safe_id"));

        tzAdapter = new TZones(Application.getContext(), tZones, false);
        listView.setAdapter(tzAdapter);

        listViewToggle();
    }

    /**
     * Reload timezones for the safe zone
     */
    public void reloadTimeZones(){

        // Re-assign fetched timezones cursor
        tZones = cTimeZones.fetchTimeZonesBySZId(getArguments().getLong("app_safe_id"));

        // Update and notify list adapter data
        tzAdapter.changeCursor(tZones);
        // changeCursor closes the old cursor.
        tzAdapter.notifyDataSetChanged();

        // Manage view - list or no-item TextView
        listViewToggle();
    }

    /**
     * Shows the "add item" text when the adapter has no rows and the list otherwise. INVISIBLE
     * hides a view but leaves its layout space in place.
     */
    private void listViewToggle(){

        if(tzAdapter.isEmpty()){
            tView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            tView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

}
