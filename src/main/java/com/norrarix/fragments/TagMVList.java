/*
 * Shows the recorded moves of one tag in a list, fetched by the app_tag_id argument through the
 * Moves gateway and shown through the MoveHistory adapter. When the adapter holds no rows, a
 * no-items text is shown in place of the list.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.adapters.MoveHistory;
import com.norrarix.tablegateways.Moves;
import com.norrarix.utils.Application;

public class TagMVList extends Fragment{
	protected static final String TAG = "Fragment.TagMVList";
	private Moves cMoves = new Moves();
	private MoveHistory mvAdapter;
	private ListView listView;
	private TextView tView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_moves, container, false);

		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_tagSettings);
		actionBar.setSubtitle(R.string.title_actionbar_tagMoves);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		listView = (ListView) rootView.findViewById(R.id.moveList);
		registerForContextMenu(listView);
		tView = (TextView) rootView.findViewById(R.id.moveNoitem);

		loadMoves();

		return rootView;
	}

	private void loadMoves() {
		// The app_tag_id argument must be stored as a long; a missing key reads as 0.
		mvAdapter = new MoveHistory(Application.getContext(), cMoves.fetchByTagId(getArguments().getLong("app_tag_id")), false);
		listView.setAdapter(mvAdapter);
		listViewToggle();
	}
	private void listViewToggle() {
		// The views are swapped with INVISIBLE rather than GONE, so both keep their layout space.
		if(mvAdapter.isEmpty()){
			tView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}else{
			tView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}
}
