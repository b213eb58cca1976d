/*
 * Main tab listing one row per sender with visible SOS alerts, from a GcmNotifications query
 * grouped by sender. Tapping a row decodes its data, queues its recording for download and
 * replaces the content frame with SosMap, passing location, sender details, time, message and
 * recording name as arguments. Swiping a row hides all visible alerts of that sender and returns
 * an undo that shows them again. onFetchSuccess re-queries and refreshes the list; it runs after
 * SosNotification.getLatestSos succeeds, after each dismiss or undo, and on each broadcast
 * received between onResume and onPause. The settings action view opens a popup that navigates to
 * the helpee list, helper list or profile.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.activities.Main;
import com.norrarix.adapters.SosNotifList;
import com.norrarix.listeners.SwipeDismiss;
import com.norrarix.resources.SosNotification;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.QueueDownloader;
import com.norrarix.utils.Resource;

import java.util.Collections;
import java.util.HashMap;

public class SosList extends Fragment implements PopupMenu.OnMenuItemClickListener, Resource.OnFetch, Main.TabFragment{
	protected static final String			TAG								= "Fragment.SosList";
	private Cursor							sosNotifications;
	private GcmNotifications				notifications;
	private SosNotifList					nAdapter;
	private ListView						listView;
	/**
	 * Taken in onCreate by casting Application.getContext() to Activity, so that context must be
	 * the host activity or the cast throws.
	 */
	private FragmentManager 				fm;
	private TextView 						tView;
	private SwipeDismiss					listItemTouchListener;
	private Menu							cMenu;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		notifications = new GcmNotifications();
		fm = ((Activity)Application.getContext()).getFragmentManager();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.fragment_soslist, container, false);

		ActionBar actionBar = getActivity().getActionBar();
		// As the main tab this screen has no up navigation; SosMap and SosHistoryList switch it
		// back on.
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_fobo);
		actionBar.setSubtitle(null);

		listView 					= (ListView) rootView.findViewById(R.id.sosNotificationList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor item = (Cursor) listView.getAdapter().getItem(position);
				HashMap<String, String> nData = AppLogHandler.decode(item.getString(item.getColumnIndex("data")));
				Bundle args = new Bundle();
				// "lat" and "lng" must be numeric strings; a missing or non-numeric value throws
				// here and the tap does not navigate.
				args.putDouble("lat", Double.valueOf(nData.get("lat")));
				args.putDouble("lng",
						Double.valueOf(nData.get("lng")));
				args.putString("tname", nData.get("tname"));
				args.putString("temail", nData.get("temail"));
				args.putString("time", nData.get("time"));
				args.putString("message", nData.get("message"));
				args.putString("recfilename", nData.get("recfilename"));
				// The sender comes from its own column, not from data, and SosHistoryList later
				// filters on it.
				args.putString("sender", item.getString(item.getColumnIndex("sender")));

				QueueDownloader qDownloader = new QueueDownloader();
				QueueDownloader.FileProperties fileProp = new QueueDownloader.FileProperties(nData.get("recfilename"), new QueueDownloader.FileProperties.OnFileDownload()
				{
					@Override
					public void onDownload()
					{
						Log.d(TAG, "OnFileDownload.onDownload");
					}

					@Override
					public void onFail()
					{
						Log.d(TAG, "OnFileDownload.onFail");
					}
				});

				// The download callbacks only log; SosMap checks for the file itself when its info
				// window is tapped.
				qDownloader.downloadFile(fileProp);

				Fragment gMap = new SosMap();

				gMap.setArguments(args);

				// Added to the back stack so Back returns from the map to this list.
				fm.beginTransaction().replace(R.id.content_frame, gMap, null).addToBackStack(null).commit();
			}
		});

		// A dismiss sets status to "0" for all active alerts of the sender, not just the swiped
		// row. Undo sets those same rows back to "1" using the same ContentValues object.
		listItemTouchListener 			= new SwipeDismiss(listView,
				new SwipeDismiss.OnDismiss() {
					@Override
					public SwipeDismiss.Undoable onDismiss(final AbsListView listView, final int position) {
						// The ids are gathered before updating, so undo touches exactly the rows
						// hidden here and not alerts that arrive later.
						Cursor item = (Cursor) listView.getAdapter().getItem(position);
						final String senderId = item.getString(item.getColumnIndex("sender"));
						final ContentValues data = new ContentValues();
						data.put("status", GcmNotifications.STATUS_INVISIBLE);
						Cursor active = notifications.fetch("type = ? AND sender = ? AND status = ?", new String[] { String.valueOf(GcmNotifications.TYPE_SOS), senderId, GcmNotifications.STATUS_VISIBLE });
						final String[] ids = new String[active.getCount()];
						// moveToPosition returns false past the last row, so the loop fills
						// exactly getCount ids.
						for (int i = 0; active.moveToPosition(i); i++) {
							ids[i] = active.getString(active.getColumnIndex("_id"));
						}
						active.close();
						// One placeholder per id: three ids give "_id IN (?,?,?)", bound to ids in
						// order.
						final String where = "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";

						notifications.updateSilent(data, where, ids);

						//update list view and call appropriate callback method
						onFetchSuccess();

						// SwipeDismiss keeps this undo until the user uses it or onPause discards
						// it.
						return new SwipeDismiss.Undoable() {
							@Override
							public void undo() {
								// The shared ContentValues only has its status overwritten, so the
								// same update is replayed with the visible status.
								data.put("status", GcmNotifications.STATUS_VISIBLE);

								notifications.updateSilent(data, where, ids);

								//update list view and call appropriate callback method
								onFetchSuccess();
							}
						};

					}
				});

		listView.setOnTouchListener(listItemTouchListener);
		tView = (TextView) rootView.findViewById(R.id.sosNoitem);
		//get all notifications from notication table
		loadNotificatins();
		return rootView;

	}

	@Override
	public void onResume()
	{
		super.onResume();
		//initialize cancel all notification
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Showing the list cancels every notification this app has posted.
		notificationManager.cancelAll();

		//remove all pending intents
		if(Application.getPendingIntents()!=null && !Application.getPendingIntents().isEmpty()){
			Application.getPendingIntents().clear();
		}

		// Registered on each resume and unregistered in onPause, so broadcasts refresh the list
		// only while it is in the foreground.
		registerUpdateIntentFilter();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(updateBroadcastListener);
		listItemTouchListener.discardUndo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled;
		switch (item.getItemId()) {

			case R.id.sos_triggerSos:
				// Opens SosControl on top of this list; Back returns here.
				fm.beginTransaction().replace(R.id.content_frame, new SosControl(), null).addToBackStack(null).commit();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Starts true so each of the three navigation cases returns true without setting it.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.sos_helpeelist:
				fm.beginTransaction().replace(R.id.content_frame, new HelpeeList(), null).addToBackStack(null).commit();
				break;
			case R.id.sos_helperlist:
				fm.beginTransaction().replace(R.id.content_frame, new HelperList(), null).addToBackStack(null).commit();
				break;
			case R.id.sos_profile:
				fm.beginTransaction().replace(R.id.content_frame, new Profile(), null).addToBackStack(null).commit();
				break;
			default:
				// Unknown popup ids fall back to the Fragment's options handling.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.soslist, menu);
		this.cMenu = menu;
		// sos_setting is an ImageButton action view; its clicks go to showPopup through this
		// listener, not through onOptionsItemSelected.
		ImageButton settingButton = (ImageButton) menu.findItem(R.id.sos_setting).getActionView();
		settingButton.setImageResource(R.drawable.action_settings);

		settingButton.setBackgroundDrawable(null);

		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});
	}

	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(Application.getContext(), v);
		// Popup item clicks come back to onMenuItemClick on this fragment.
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.sospopup);
		popup.show();
	}

	private void loadNotificatins()
	{
		//get all notifications from notication table
		sosNotifications = notifications.fetchGroupBy(
				"sender",
				"type = ? AND status = ?",
				new String[] { String.valueOf(GcmNotifications.TYPE_SOS), GcmNotifications.STATUS_VISIBLE });
		nAdapter = new SosNotifList(Application.getContext(), sosNotifications, false);
		listView.setAdapter(nAdapter);
		listViewToggle();
		// Fetches newer alerts after the local table is shown; success re-runs this query in
		// onFetchSuccess.
		SosNotification.getLatestSos(this);
	}

	@Override
	public void onFetchSuccess(){

		sosNotifications = notifications.fetchGroupBy(
				"sender",
				"type = ? AND status = ?",
				new String[] { String.valueOf(GcmNotifications.TYPE_SOS), GcmNotifications.STATUS_VISIBLE });
		((CursorAdapter) listView.getAdapter()).changeCursor(sosNotifications);

		nAdapter.notifyDataSetChanged();
		// Unlike the history list, this toggle hides the list again when it becomes empty, for
		// example after dismissing the last sender.
		listViewToggle();
	}

	@Override
	public void onFetchFail()
	{
	}

	@Override
	public void onFetchError()
	{
	}

	private void registerUpdateIntentFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED");
		getActivity().registerReceiver(updateBroadcastListener, filter);
	}

	/**
	 * Empty adapter shows the message view; otherwise the list is shown and the message hidden.
	 */
	private void listViewToggle(){
		if(nAdapter.isEmpty()){
			tView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			tView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back on this tab closes the whole activity instead of popping fragments.
		getActivity().finish();
	}


	/**
	 * Any broadcast with the notification-received action triggers a full re-query of the grouped
	 * list.
	 */
	private BroadcastReceiver				updateBroadcastListener	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onFetchSuccess();
		}
	};
}
