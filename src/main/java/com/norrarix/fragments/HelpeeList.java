/*
 * Lists helpee records from the local Helps table through a Helpees CursorAdapter, and swaps to an
 * empty-state label when there are no rows. onCreateView does the first load from the database.
 * onResume asks Help.getLatestHelpees to fetch fresh data with this fragment as the callback, and
 * registers for notification-received broadcasts; both routes end in onFetchSuccess, which reloads
 * and toggles the view. Tapping a row opens its context menu: accept and reject update the row,
 * cancel deletes it, and each then forces a sync and reloads the cursor. The receiver must be
 * registered in onResume and unregistered in onPause as a pair.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.adapters.Helpees;
import com.norrarix.resources.Help;
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.Application;
import com.norrarix.utils.Resource;

public class HelpeeList extends Fragment implements Resource.OnFetch {

    protected static final String TAG = "Fragment.HelpeeList";

    /**
     * Empty-state label shown in place of the list when the adapter has no rows.
     */
    private TextView tView;
    private ListView listView;
    private Helps helps;
    private Cursor helpees;
    /**
     * Created in loadHelpees; onFetchSuccess and listViewToggle dereference it, so they depend on
     * onCreateView having run first.
     */
    private Helpees hAdapter;

    /**
     * Any notification-received broadcast triggers a full reload from the local table; the intent
     * is only logged and its extras are ignored.
     */
    private BroadcastReceiver updateBroadcastListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, intent.getAction());

            onFetchSuccess();
        }
    };

    public HelpeeList() {
        helps = new Helps();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called, which then removes the activity's menu items
        // while this fragment is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_helpees, container,
                false);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_actionbar_soslist);
        actionBar.setSubtitle(R.string.title_actionbar_helpeelist);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        listView = (ListView) rootView.findViewById(R.id.helpeesList);
        // Registration is required for openContextMenu below to show anything; the click listener
        // makes a short tap open the same menu as a long press.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                getActivity().openContextMenu(v);
            }
        });

        // loadHelpees runs after both views are found, because it sets the adapter on listView and
        // toggles tView.
        tView = (TextView) rootView.findViewById(R.id.helpeeNoitem);

        loadHelpees();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch result comes back through the OnFetch methods of this fragment; the receiver
        // is registered straight after, so a notification that arrives during the fetch also
        // reloads the list.
        Help.getLatestHelpees(this);
        registerUpdateIntentFilter();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This must pair with registerUpdateIntentFilter in onResume; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(updateBroadcastListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // For a CursorAdapter, getItem returns the shared cursor moved to that row, so the status
        // is read from the tapped record.
        Cursor item = (Cursor) listView.getAdapter().getItem(info.position);
        int status = item.getInt(item.getColumnIndex("status"));

        menu.setHeaderTitle(getString(R.string.title_context));
        inflater.inflate(R.menu.cntx_helpee, menu);

        // Already accepted: hide accept / reject
        if (status == Helps.STATUS_ACCEPTED) {
            // Cancel stays visible, so an accepted request can still be withdrawn.
            menu.findItem(R.id.sos_helpeeAccept).setVisible(false);
            menu.findItem(R.id.sos_helpeeReject).setVisible(false);
        }
    }

    private void loadHelpees() {

        // This local shadows the helpees field; the cursor is owned by the adapter from here on.
        Cursor helpees = helps.fetchAllHelpees();

        // The false flag turns off auto-requery, so changes show only when the cursor is replaced
        // by hand.
        hAdapter = new Helpees(Application.getContext(), helpees, false);
        listView.setAdapter(hAdapter);

        listViewToggle();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        Cursor selectedItem = (Cursor) listView.getAdapter().getItem(
                info.position);

        // Both emails are copied from the row so the update or delete carries them together with
        // the new action and status.
        ContentValues data = new ContentValues();
        data.put("h_email",
                selectedItem.getString(selectedItem
                        .getColumnIndex("h_email")));

        data.put("t_email",
                selectedItem.getString(selectedItem
                        .getColumnIndex("t_email")));

        // _id is read as a string because it is the selection argument for the "_id = ?" clause.
        String itemColID = selectedItem.getString(selectedItem
                .getColumnIndex("_id"));

        switch (item.getItemId()) {
            case R.id.sos_helpeeAccept: {

                // accept action, active status
                data.put("action", Helps.ACTION_ACCEPT);
                data.put("status", Helps.STATUS_ACCEPTED);

                helps.update(data,
                        "_id = ?",
                        new String[]{itemColID});

                break;
            }
            case R.id.sos_helpeeReject: {

                // reject action, rejected status
                data.put("action", Helps.ACTION_REJECT);
                data.put("status", Helps.STATUS_REJECTED);

                helps.update(data,
                        "_id = ?",
                        new String[]{itemColID});

                break;
            }

            case R.id.sos_helpeeCancel: {

                // cancel action, canceled status
                data.put("action", Helps.ACTION_CANCEL);
                data.put("status", Helps.STATUS_CANCELED);

                // Cancel removes the row instead of updating it, then reloads at once through
                // onFetchSuccess, which also re-checks the empty state.
                helps.delete(data,
                        "_id = ?",
                        new String[]{itemColID});

                onFetchSuccess();

                break;
            }

            default:
                // Unknown items go to the superclass and skip the sync and the reload below.
                return super.onContextItemSelected(item);
        }

        // Runs once after each of the three handled actions, with an empty Bundle as the sync
        // extras.
        Application.forceSync(new Bundle());

        // changeCursor closes the previous cursor; for accept and reject the empty-state toggle is
        // not rerun here.
        helpees = helps.fetchAllHelpees();
        ((CursorAdapter) listView.getAdapter()).changeCursor(helpees);

        return true;
    }

    @Override
    public void onFetchSuccess() {

        // Reloads the whole list from the local table instead of using anything from the fetch
        // itself.
        Cursor helpees = helps.fetchAllHelpees();

        hAdapter.changeCursor(helpees);
        // changeCursor already replaces the data; this call then asks the list to redraw.
        hAdapter.notifyDataSetChanged();

        listViewToggle();
    }

    /**
     * Fail and error leave the list as it is, showing the last local data.
     */
    @Override
    public void onFetchFail() {
    }

    @Override
    public void onFetchError() {
    }

    /**
     * Only notification-received broadcasts are listened for.
     */
    private void registerUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED");

        getActivity().registerReceiver(updateBroadcastListener, filter);
    }

    private void listViewToggle() {
        // INVISIBLE rather than GONE keeps both views in the layout, so the other view's space
        // does not shift when they swap.
        if (hAdapter.isEmpty()) {
            tView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            tView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
