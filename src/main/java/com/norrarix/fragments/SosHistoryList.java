/*
 * Shows the SOS alerts of one sender, taken from the "sender" argument, as a list backed by a
 * GcmNotifications cursor filtered on SOS type, that sender and visible status. onCreateView loads
 * that cursor, then asks SosNotification.getLatestSos for newer alerts, and onFetchSuccess re-runs
 * the query and swaps the result into the same adapter. A long press decodes the row's location
 * into two fields and opens an action mode whose items open a map view or copy the coordinates. A
 * short press plays the row's recording if the file is on device storage.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.adapters.SosHistory;
import com.norrarix.resources.SosNotification;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;

import java.util.HashMap;

public class SosHistoryList extends Fragment implements Resource.OnFetch{
	protected static final String			TAG								= "Fragment.SosFullList";
	public static final String				SOSLIST_SYNC_FAILED				= "com.norrarix.SosList.SYNC_FAILED";
	/**
	 * Filled with lat then lng and parsed into an ACTION_VIEW intent by the map action item.
	 */
	public static final String				GMAP_ADDR						= "http://maps.google.com/maps?q=%s,%s";
	/**
	 * Filled with lat then lng: lat 59.3 and lng 18.1 give "59.3,18.1", the text put on the
	 * clipboard.
	 */
	public static final String				CLIP_LOCATION						= "%s,%s";

	private ListView						listView;
	private Cursor							sosNotifications;
	private GcmNotifications				notifications;
	private SosHistory						nAdapter;
	/**
	 * Non-null while the context action mode is shown; a long press opens a new mode only when
	 * this is null, and onDestroyActionMode resets it.
	 */
	private ActionMode						mActionMode;
	private String							senderId;
	private TextView						tView;
	/**
	 * Both are rewritten by every long press, even when the action mode is already open, so the
	 * action items use the last long-pressed row.
	 */
	private String							gMap;
	private String							clipBoard;

	private ActionMode.Callback	mActionModeCallback	= new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.cntx_sos, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			Intent locIntent;
			switch (item.getItemId())
			{
			case R.id.sos_gmap:
				// Finishing the mode runs onDestroyActionMode, which clears mActionMode so a later
				// long press can open a new mode.
				mode.finish();
				locIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gMap));
				startActivity(locIntent);
				return true;

			case R.id.sos_copyclipboard:
				mode.finish();
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
						Activity.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("", clipBoard);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(Application.getContext(), R.string.toast_info_copyclipboard, Toast.LENGTH_LONG).show();
				return true;

			default:
				// Unknown item ids return false and leave the mode open.
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionMode = null;
		}
	};

	public SosHistoryList()
	{
		// Options menu is on so onCreateOptionsMenu can clear the menu the host gives this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The "sender" argument is required; SosMap supplies it by passing on the bundle it got
		// from SosList.
		senderId = getArguments().getString("sender");
		Log.i(TAG, senderId);
		notifications = new GcmNotifications();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.fragment_soshistory, container, false);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setTitle(R.string.title_actionbar_sosControl);
		actionBar.setSubtitle(R.string.title_actionbar_soshistory);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		listView = (ListView) rootView.findViewById(R.id.sosHistoryList);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				// The adapter item is the cursor moved to that row; its "data" column decodes into
				// a key/value map holding "lat" and "lng".
				Cursor item = (Cursor) listView.getAdapter().getItem(position);
				HashMap<String, String> nData = AppLogHandler.decode(item.getString(item.getColumnIndex("data")));
				gMap = String.format(GMAP_ADDR, nData.get("lat"), nData.get("lng"));
				clipBoard = String.format(CLIP_LOCATION, nData.get("lat"), nData.get("lng"));

				// With a mode already open, the row is not selected and false is returned, though
				// gMap and clipBoard were already updated.
				if (mActionMode == null) {
					mActionMode = getActivity().startActionMode(mActionModeCallback);
					view.setSelected(true);
					handled = true;
				}
				return handled;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Cursor item = (Cursor) listView.getAdapter().getItem(position);
					HashMap<String, String> nData = AppLogHandler.decode(item.getString(item.getColumnIndex("data")));
					String recfile = nData.get("recfilename");
					// A null or "0" recfilename means no recording, and the file must also exist
					// in the storage dir.
					if(recfile!=null && !recfile.equals("0") && Device.getStorageDir(recfile).exists()){
						Log.i(TAG, Device.getStorageDir(recfile).getPath());
						new AudioPlayer(new AudioPlayer.Builder().setDataSource(Device.getStorageDir(recfile).getPath())).play();
					}
				}catch(Exception e){
					// Any failure while decoding or playing is only printed; the tap then has no
					// effect.
					e.printStackTrace();
				}
			}
		});
		tView = (TextView) rootView.findViewById(R.id.sosHistoryNoitem);

		loadNotificatins();
		// Its result arrives in onFetchSuccess, which re-queries the local table.
		SosNotification.getLatestSos(this);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs again on every resume, so on first display both onCreateView and onResume request a
		// fetch.
		SosNotification.getLatestSos(this);
	}

	private void loadNotificatins()
	{
		//get all notifications from notication table
		sosNotifications = notifications.fetch(
				"type = ? AND sender = ? AND status = ?",
				new String[] { String.valueOf(GcmNotifications.TYPE_SOS), senderId,
						GcmNotifications.STATUS_VISIBLE });
		nAdapter = new SosHistory(Application.getContext(), sosNotifications, false);
		// An empty history shows its message instead of the list, until onFetchSuccess brings rows.
		if(nAdapter.isEmpty()){
			tView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		listView.setAdapter(nAdapter);

	}

	@Override
	public void onFetchSuccess()
	{
		// Same query as loadNotificatins; changeCursor closes the old cursor after swapping in the
		// new one.
		sosNotifications = notifications.fetch(
				"type = ? AND sender = ? AND status = ?",
				new String[] { String.valueOf(GcmNotifications.TYPE_SOS), senderId,
						GcmNotifications.STATUS_VISIBLE });
		((CursorAdapter) listView.getAdapter()).changeCursor(sosNotifications);
		// This only reveals the list; a later empty result does not bring the empty message back.
		if(!nAdapter.isEmpty()){
			tView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Failure and error leave the list as last loaded.
	 */
	@Override
	public void onFetchFail()
	{
	}

	@Override
	public void onFetchError()
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//pre-emptive clearing of inherited menu
		menu.clear();
	}
}
