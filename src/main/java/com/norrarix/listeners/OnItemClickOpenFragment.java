/*
 * Opens a new screen when a list item is clicked. The host supplies the Fragment for the clicked
 * position, and it replaces whatever is in content_frame. The transaction is added to the back
 * stack, so Back returns to the list.
 */
package com.norrarix.listeners;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.norrarix.R;
import com.norrarix.utils.Application;

public class OnItemClickOpenFragment implements AdapterView.OnItemClickListener {

	public interface OnItemClick {
		public Fragment getOnItemClickFragment(int position);
	}

	private OnItemClick hostFragment;
	 
	public OnItemClickOpenFragment(OnItemClick fragment) {
		hostFragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Application.getContext() is cast to Activity, so it must return the running Activity at
		// click time or the cast throws.
		FragmentManager fm = ((Activity)Application.getContext()).getFragmentManager();
		fm.beginTransaction()
		.replace(R.id.content_frame, hostFragment.getOnItemClickFragment(position),null)
		.addToBackStack(null)
		.commit();
	}
	
}
