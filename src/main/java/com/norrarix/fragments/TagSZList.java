package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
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
import com.norrarix.adapters.SZones;
import com.norrarix.listeners.OnItemClickOpenFragment;
import com.norrarix.listeners.OnItemLongClickOpenFragment;
import com.norrarix.listeners.SwipeDismiss;
import com.norrarix.observers.TagSZActivity;
import com.norrarix.tablegateways.SafeZones;
import com.norrarix.utils.Application;

/**
 * Lists a tag's SafeZones. A tap opens its TimeZones (TagTZList), a long press opens the edit form
 * (TagSZForm), and a swipe deletes the zone.
 */
public class TagSZList extends Fragment implements OnItemClickOpenFragment.OnItemClick,
		OnItemLongClickOpenFragment.OnItemLongClick {

	protected static final String TAG = "Fragment.TagSZList";

	private TextView tView;
	private ListView listView;

	private Cursor sZones;
	private SZones szAdapter;

	private SafeZones cSafeZones = new SafeZones();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore the arguments from the saved state if they were lost
		if (savedInstanceState != null && getArguments().isEmpty())
			getArguments().putAll(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_safezones, container, false);

		// Modify action bar according to its methods
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_tagSettings);
		actionBar.setSubtitle(R.string.title_actionbar_tagSafeZone);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Retrieve list view from layout
		listView = (ListView) rootView.findViewById(R.id.safeZoneList);

		// Create SwipeDismiss listener
		SwipeDismiss listItemTouchListener = new SwipeDismiss(listView, new SwipeDismiss.OnDismiss() {

			// Order: remove the zone from the active tag data first, then the database row, then
			// tell the geofence service, and only then requery the list. Returning null means the
			// delete offers no undo.
			@Override
			public SwipeDismiss.Undoable onDismiss(AbsListView listView, int position) {
				/**
				 * Fetch the ID of the dismissed item
				 */
				Cursor item = (Cursor) listView.getAdapter().getItem(position);
				// The id is read before reloadSafeZones, which swaps out the cursor this row comes
				// from.
				String szId = item.getString(item.getColumnIndex("app_safe_id"));

				// Deactivate the SafeZone
				new TagSZActivity().update(null, szId);

				/**
				 * Delete the row which is no longer required
				 */
				ContentValues data = new ContentValues();
				data.put("app_safe_id", szId);

				// Only the where clause and its argument select the rows to delete.
				cSafeZones.delete(data, "app_safe_id = ?", new String[] { szId });

				// Refresh the Geofences
				Intent intent = new Intent("com.norrarix.services.locationwatch.ACTION_GEOFENCE_REMOVE");
				intent.putExtra("app_safe_id", szId);
				Application.getContext().sendBroadcast(intent);

				/** Refresh the cursor by re-querying the table */
				reloadSafeZones();

				return null;
			}
		});

		// Enable horizontal swipe-to-delete
		listView.setOnTouchListener(listItemTouchListener);

		// Open the TagTZList on click and the TagSZForm on long click
		listView.setOnItemClickListener(new OnItemClickOpenFragment(this));
		listView.setOnItemLongClickListener(new OnItemLongClickOpenFragment(this));

		// Get text view
		tView = (TextView) rootView.findViewById(R.id.addItem);
		tView.setText(String.format(Application.getStringResourceById(R.string.text_addItem), "SafeZone"));

		// Fetch SafeZones and load them into the Fragment
		loadSafeZones();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(getArguments());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		/**
		 * A switch case statement does the action that correlates to the button clicked
		 */
		switch (item.getItemId()) {
		// Removing the id makes TagSZForm open in new-zone mode. The same arguments Bundle object
		// is shared with the form, so the removal also affects this list's own arguments.
		case R.id.tag_addSafeZone:
			// Remove app_safe_id from argument bundle
			getArguments().remove("app_safe_id");

			// Switch the fragment to display the TagSZForm fragment
			TagSZForm formFragment = new TagSZForm();
			formFragment.setArguments(getArguments());
			FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
			fm.beginTransaction().replace(R.id.content_frame, formFragment, null).addToBackStack(null)
					.commit();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clear all previous menu items
		menu.clear();

		/**
		 * Inflate the menu; this adds items to the action bar if it is present
		 */
		inflater.inflate(R.menu.safezones, menu);
	}

	/**
	 * Fetches the SafeZones associated with the chosen Tag and loads them into the list.
	 */
	private void loadSafeZones() {
		// Get a cursor of the current tags SafeZones
		Cursor sZones = cSafeZones.fetchSafeZonesByTagId(getArguments().getLong("app_tag_id"));

		// Start new adapter
		szAdapter = new SZones(Application.getContext(), sZones, false);
		// This adapter's cursor is replaced later by reloadSafeZones.
		listView.setAdapter(szAdapter);

		// Check if the view should be shown or not
		listViewToggle();
	}

	/**
	 * Called after a delete, so the list and the empty-state toggle show the current rows.
	 */
	public void reloadSafeZones() {
		// Load cursor
		sZones = cSafeZones.fetchSafeZonesByTagId(getArguments().getLong("app_tag_id"));

		// Notify the adapter of the data change; the old cursor is closed
		szAdapter.changeCursor(sZones);
		szAdapter.notifyDataSetChanged();

		// Check if the view should be shown or not
		listViewToggle();
	}

	private void listViewToggle() {
		// When no zones exist, the "add item" text is shown in place of the list.
		if (szAdapter.isEmpty()) {
			// Hide listview and show title
			tView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			// Hide title and show listview
			tView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Fragment getOnItemClickFragment(int position) {
		TagTZList fragment = new TagTZList();
		fragment.setArguments(getArgumentExtraBundle(position));

		return fragment;
	}

	@Override
	public Fragment getOnItemLongClickFragment(int position) {
		TagSZForm fragment = new TagSZForm();
		fragment.setArguments(getArgumentExtraBundle(position));

		return fragment;
	}

	/**
	 * Writes the row's id into this fragment's own arguments and returns that same Bundle. Both
	 * the child fragment and this list then share it, and the id stays set until the add action
	 * removes it.
	 */
	private Bundle getArgumentExtraBundle(int position) {
		// Extract the app_safe_id
		Cursor item = (Cursor) listView.getAdapter().getItem(position);

		// Attach the app_safe_id into our existing arguments bundle
		getArguments().putLong("app_safe_id", item.getLong(item.getColumnIndex("app_safe_id")));

		return getArguments();
	}
}
