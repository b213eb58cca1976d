package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.ImageView;
import android.widget.ListView;

import com.norrarix.R;
import com.norrarix.adapters.Helpers;
import com.norrarix.dialogs.Alert;
import com.norrarix.resources.Help;
import com.norrarix.resources.User;
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.Application;
import com.norrarix.utils.Resource;

/**
 * Function for handling retrieval and display of {@link Helpers}
 * <p>
 * Requests the latest status of Helper records when resumed
 * <p>
 * Shows a prompt image instead of the list when there are no Helpers
 * <p>
 * Initialising compatible/required ListView elements
 * 
 */
public class HelperList extends Fragment implements Resource.OnFetch {
	/*
	 * Unique tag to identify Fragment message in logs
	 */
	protected static final String TAG = "Fragment.HelperList";
	/**
	 * Adapter over the helpers cursor. It is rebuilt in loadHelpers and fed new cursors by
	 * changeCursor, which closes the old one.
	 */
	private Helpers hAdapter;
	private ListView listView;
	private Cursor helpers;
	private ImageView iView;
	/**
	 * Filled in onCreateOptionsMenu. The image click handler reads it to look up the add item.
	 */
	private Menu cMenu;
	private Helps helps = new Helps();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handling Menu Option Callback events
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * Layout Elements initiated here. Sets up the Action bar, the helpers
		 * list with its context menu and the add helper image
		 */
		View rootView = inflater.inflate(R.layout.fragment_helpers, container,
				false);


		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_soslist);
		actionBar.setSubtitle(R.string.title_actionbar_helperlist);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		listView = (ListView) rootView.findViewById(R.id.helpersList);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// A plain tap opens the same context menu as a long press, because the list is
				// registered for context menus.
				getActivity().openContextMenu(v);
			}
		});
		/*
		 * Holding and handling onClick attributes of image view
		 */
		iView = (ImageView) rootView.findViewById(R.id.helperadd);
		iView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the add-helper menu path, so the profile-complete check also applies
				// here. This needs the options menu to have been created already.
				onOptionsItemSelected(cMenu.findItem(R.id.sos_addHelper));
			}
		});

		loadHelpers();

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requests fresh helper statuses each time the fragment resumes. Success comes back
		// through onFetchSuccess, which reloads the list.
		Help.getLatestHelpersStatus(this);
		/*
		 * Register the receiver that refreshes the list when a notification
		 * is received
		 */
		registerUpdateIntentFilter();
	}
	

	/**
	 * Refreshes the list when a notification broadcast arrives. Registered in onResume and
	 * unregistered in onPause, so it only listens while the fragment is resumed.
	 */
	private BroadcastReceiver updateBroadcastListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, intent.getAction());
			onFetchSuccess();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// disabling intent Filter
		getActivity().unregisterReceiver(updateBroadcastListener);
	}

	/**
	 * Function sets output for when Menu Action items are selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.sos_refreshHelper:
			Help.getLatestHelpersStatus(this);
			handled = true;
			break;
		case R.id.sos_addHelper:
			// A helper can be added only once the user's profile is complete. Otherwise an alert
			// is shown and false is returned.
			if (!User.isUserProfileComplete()) {
				Alert.show(R.string.alert_title_fail,
						R.string.alert_addHelper_notCompleteProfile, TAG);
				return handled;
			}
			// Gets the FragmentManager from the application context cast to Activity. That only
			// works while that context is the hosting Activity.
			FragmentManager fm = ((Activity) Application.getContext())
					.getFragmentManager();
			fm.beginTransaction()
					.replace(R.id.content_frame, new HelperForm(), null)
					.addToBackStack(null).commit();
			handled = true;
			break;
		case R.id.sos_triggerSos:
			getActivity().getFragmentManager().beginTransaction().replace(R.id.content_frame, new SosControl(), null).addToBackStack(null).commit();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Clears the menu and inflates the helpers menu items
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * @param inflater
	 *            menu inflaters are used between the view and menu items
	 * @see MenuInflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		cMenu = menu;
		inflater.inflate(R.menu.helpers, menu);
	}
	
	// Called when the context menu for this view is being built.

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor item = (Cursor) listView.getAdapter().getItem(info.position);
		// A row with status 1 hides the Resend item. Every other status shows it.
		int status = item.getInt(item.getColumnIndex("status"));
		menu.setHeaderTitle(getString(R.string.title_context));
		inflater.inflate(R.menu.cntx_helper, menu);
		if (status == Helps.STATUS_ACCEPTED) {
			menu.findItem(R.id.sos_helperResend).setVisible(false);
		}
	}

	private void loadHelpers() {
		helpers = helps.fetchAllHelpers();
		hAdapter = new Helpers(Application.getContext(), helpers, false);
		listView.setAdapter(hAdapter);
		// Picks between the empty-state image and the list from the adapter's contents.
		listViewToggle();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Cursor selectedItem = (Cursor) listView.getAdapter().getItem(
				info.position);
		ContentValues data = new ContentValues();
		data.put("h_email", selectedItem.getString(selectedItem
				.getColumnIndex("h_email")));
		data.put("t_email", selectedItem.getString(selectedItem
				.getColumnIndex("t_email")));
		String itemColID = selectedItem.getString(selectedItem
				.getColumnIndex("_id"));
		switch (item.getItemId()) {
		case R.id.sos_helperUpdate:
			Bundle args = new Bundle();
			// Passes the row id under "id", which is the value of HelperForm.HELPER_ID, so the
			// form opens in edit mode.
			args.putInt("id", selectedItem.getInt(selectedItem
					.getColumnIndex("_id")));

			Fragment addHelper = new HelperForm();
			addHelper.setArguments(args);

			FragmentManager fm = ((Activity) Application.getContext())
					.getFragmentManager();
			fm.beginTransaction()
					.replace(R.id.content_frame, addHelper, null)
					.addToBackStack(null).commit();
			Log.i(TAG, "sos_helperUpdate");
			return true;
		case R.id.sos_helperResend:
			// Action 3 marks a manual resend. Status 0 returns the row to its initial state.
			data.put("action", Helps.ACTION_RESEND);
			// Manually resending an invitation requires the status to change
			// back to 0
			data.put("status", Helps.STATUS_PENDING);
			// itemColID refers to the id used to refer to contact in this
			// Database Table
			helps.update(data, "_id = ?", new String[] { itemColID });
			break;
		case R.id.sos_helperRemove:
			// Action 7 marks a removal for the delete call. The list reloads straight away, and a
			// sync and a second reload follow.
			data.put("action", Helps.ACTION_REMOVE);
			helps.delete(data, "_id = ?", new String[] { itemColID });
			onFetchSuccess();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		/*
		 * Request synchronisation following changes made to Helpers
		 * 
		 * Update Cursor object with returned fetched results updates contacts
		 * list on displayed
		 */
		Application.forceSync(new Bundle());

		// A fresh query is swapped in so the list shows the rows just changed.
		helpers = helps.fetchAllHelpers();
		((CursorAdapter) listView.getAdapter()).changeCursor(helpers);
		return true;
	}


	@Override
	public void onFetchSuccess() {
		helpers = helps.fetchAllHelpers();
		((CursorAdapter) listView.getAdapter()).changeCursor(helpers);
		// Reloads and re-checks emptiness so the prompt image appears once the last helper is
		// gone.
		hAdapter.notifyDataSetChanged();
		listViewToggle();
	}

	@Override
	public void onFetchFail() {

	}

	@Override
	public void onFetchError() {

	}

	private void registerUpdateIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED");
		getActivity().registerReceiver(updateBroadcastListener, filter);
	}
	/**
	 * Depending on whether Adapter is empty Hide ListView and Display image 
	 * with prompt to request addition of Helper profile
	 * 
	 */
	private void listViewToggle() {
		if (hAdapter.isEmpty()) {
			iView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			iView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	
}
