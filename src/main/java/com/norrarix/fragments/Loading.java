package com.norrarix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrarix.R;

/**
 * Progress screen that Main puts into content_frame after sign-in. User.doLogin has already
 * requested the first sync; its download's SYNC_DLCOMPLETED broadcast makes Main select its tabs,
 * which replace this fragment.
 */
public class Loading extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the view to content_frame itself.
		return inflater.inflate(R.layout.fragment_loading, container, false);
	}
}
