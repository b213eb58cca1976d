/*
 * Opens a Fragment on a long click. The host supplies it for the pressed position, and it replaces
 * the content of content_frame. The transaction is added to the back stack, so Back returns to the
 * list.
 */
package com.norrarix.listeners;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.norrarix.R;
import com.norrarix.utils.Application;

public class OnItemLongClickOpenFragment implements AdapterView.OnItemLongClickListener {

	public interface OnItemLongClick {
		public Fragment getOnItemLongClickFragment(int position);
	}

	private OnItemLongClick hostFragment;

	public OnItemLongClickOpenFragment(OnItemLongClick fragment) {
		hostFragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		FragmentManager fm = ((Activity)Application.getContext()).getFragmentManager();
		fm.beginTransaction()
		.replace(R.id.content_frame, hostFragment.getOnItemLongClickFragment(position),null)
		.addToBackStack(null)
		.commit();
		// Returning true consumes the long click, so Android does not also deliver a regular click
		// for the same press.
		return true;
	}

}
