/*
 * Lists the "found" GCM notifications whose stored data contains the AirPair identifier of the tag
 * named by the "mac_address" argument. Tapping a row puts its "_id" into the shared arguments and
 * replaces this screen with WebSearchMeMap. Long-pressing a row decodes its data into lat and lng,
 * builds a maps URL and a clipboard string from them, and starts a contextual action mode. The
 * action mode callback later reads gMap and clipBoard. mActionMode is non-null while that mode is
 * open and allows only one mode at a time; onDestroyActionMode resets it.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.adapters.WebSearchHistory;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.TagManager;

import java.util.HashMap;

public class WebHistoryList extends Fragment {

    protected final static String TAG = "Fragment.WebHistoryList";

    /**
     * Clipboard text of the form "lat,lng"; for example, lat "1.5" and lng "2.5" give "1.5,2.5".
     */
    public static final String CLIP_LOCATION = "%s,%s";
    /**
     * Map query URL that takes the same lat and lng strings as CLIP_LOCATION.
     */
    public static final String GMAP_ADDR = "http://maps.google.com/maps?q=%s,%s";

    // Database objects
    private GcmNotifications notifications = new GcmNotifications();
    private Cursor gcmNotifications;
    private WebSearchHistory nAdapter;
    private ListView history;
    private TextView noItem;

    /**
     * Set when a long press starts the contextual mode and reset to null when the mode ends.
     */
    private ActionMode mActionMode;
    private String airpair;
    /**
     * Written by the long-click handler and read when the copy action is chosen.
     */
    private String clipBoard;
    private String gMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Get AirPair identifier
        Log.e(TAG, getArguments().getString("mac_address"));
        // Looks the tag up by the "mac_address" argument; this identifier becomes the LIKE pattern
        // in loadNotificatins.
        airpair = TagManager.getTag(
            getArguments().getString("mac_address")).getAirpair();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_websearchmehistory, container, false);

        // Set title bars title
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_actionbar_tagWebSearchMe);
        actionBar.setSubtitle(R.string.title_actionbar_webseachmehistory);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Get history list
        history = (ListView)rootView.findViewById(R.id.webSearchMeHistoryList);

        // Parse and process event onItemLongClick event
        history.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                boolean returnValue = false;

                // Get GcmNotification
                Cursor item = (Cursor)history.getAdapter().getItem(position);
                // Decodes the row's "data" column into a key/value map. A missing "lat" or "lng"
                // key ends up as the text "null" in the formatted strings.
                HashMap<String, String> dData =
                        AppLogHandler.decode(
                            item.getString(
                                item.getColumnIndex("data")));

                // Computed before the mActionMode check, so a long press while a mode is already
                // open still replaces the coordinates that the open mode will use.
                gMap = String.format(
                    GMAP_ADDR,
                    dData.get("lat"),  // Latitude
                    dData.get("lng")); // Longitude

                clipBoard = String.format(
                    CLIP_LOCATION,
                    dData.get("lat"),  // Latitude
                    dData.get("lng")); // Longitude

                // Start the action mode
                if (mActionMode == null) {
                    // Starts the mode only if none is open. Otherwise it returns false and leaves
                    // the event unconsumed.
                    mActionMode = getActivity().startActionMode(cActionModeCallback);
                    view.setSelected(true);
                    returnValue = true;
                }

                return returnValue;
            }
        });

        // onItemClick event handler for the ListView
        history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Any exception raised while opening the map is printed and swallowed, so a failed
                // tap leaves the list on screen.
                try {

                    Cursor item = (Cursor)history.getAdapter().getItem(position);
                    // Stores the row id in the shared arguments. WebSearchMeMap reads "_id", with
                    // 0 meaning "use the latest found notification".
                    getArguments().putInt("_id", item.getInt(item.getColumnIndex("_id")));

                    Fragment fragment = new WebSearchMeMap();
                    fragment.setArguments(getArguments());
                    FragmentManager fragmentManager = ((Activity)Application.getContext()).getFragmentManager();
                    // This replacement is not added to the back stack, unlike the other
                    // transitions in these fragments.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, null).commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        noItem = (TextView)rootView.findViewById(R.id.webSearchMeHistoryNoitem);

        // Load notifications
        loadNotificatins();

        // Return view
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Selects rows whose type equals TYPE_FOUND and whose data contains the AirPair text anywhere.
     * A "%" or "_" inside airpair would act as a LIKE wildcard.
     */
    private void loadNotificatins(){

        String[] selectionArgs = {
            String.valueOf(GcmNotifications.TYPE_FOUND),
            "%"+airpair+"%"
        };
        gcmNotifications = notifications.fetch(
                "type= ? AND data LIKE ?",
                selectionArgs);

        // Build and set adapter to the list
        nAdapter = new WebSearchHistory(
            Application.getContext(),
            gcmNotifications,
            false);

        // Changes visibility only when there are no rows; when rows exist, the layout's initial
        // visibility is left as it is.
        if(nAdapter.isEmpty()){
            noItem.setVisibility(View.VISIBLE);
            history.setVisibility(View.INVISIBLE);
        }

        history.setAdapter(nAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Empties the options menu, so this screen shows no options items.
        menu.clear();
    }

    /**
     ActionMode call back
     */
    private ActionMode.Callback cActionModeCallback = new ActionMode.Callback() {

        // Called on initial creation of contextual action bar
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Add menu items
            mode.getMenuInflater().inflate(R.menu.cntx_websearch, menu);

            // Returning true lets the contextual action bar be created with the websearch menu.
            return true;
        }

        // Called between onCreateActionMode and first call to onActionItemClicked
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean returnValue = true;

            ClipboardManager clipboard;
            ClipData clip;
            Intent gMapI;

            switch (item.getItemId()) {

                // Closes the mode first, then copies the "lat,lng" text with an empty label and
                // confirms with a long toast.
                case R.id.websearch_copyclipboard:

                    // Close ActionMode
                    mode.finish();

                    // Get clipboard manager instance
                    clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    // Create a new ClipData and set it to clipboard
                    clip = android.content.ClipData.newPlainText("", clipBoard);
                    clipboard.setPrimaryClip(clip);

                    // Show NOTICE message
                    Toast.makeText(Application.getContext(),
                        R.string.toast_info_copyclipboard, Toast.LENGTH_LONG).show();

                    break;

                case R.id.websearch_gmap:

                    // Close ActionMode
                    mode.finish();

                    // Opens the prepared map URL with whatever app handles ACTION_VIEW;
                    // startActivity throws if no activity can handle it.
                    gMapI = new Intent(Intent.ACTION_VIEW, Uri.parse(gMap));
                    startActivity(gMapI);

                    break;

                default:
                    // Returning false reports the item as unhandled.
                    returnValue = false;
                    break;
            }

            return returnValue;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets the next long press start a new action mode.
            mActionMode = null;
        }
    };

}
