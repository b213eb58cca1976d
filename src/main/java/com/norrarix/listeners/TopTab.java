package com.norrarix.listeners;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.norrarix.R;
import com.norrarix.fragments.Loading;

/**
 * Tab listener that keeps one fragment of class T per tab in content_frame, built on the first
 * selection. The fragment tag is the tab's tag, so Main.onBackPressed finds the selected tab's
 * fragment by it.
 */
public class TopTab<T extends Fragment> implements ActionBar.TabListener {

	private Fragment cFragment;
	private final Activity cActivity;
	private final String cTag;
	private final Class<T> cClass;

	public TopTab(Activity activity, String tag, Class<T> clz) {
		cActivity = activity;
		cTag = tag;
		cClass = clz;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// isDetached is true only after onTabUnselected detached it, not after a replace removed
		// it.
		if (cFragment != null && cFragment.isDetached()) {
			// Loading may hold the frame (a new sign-in in the same Main): it makes way for the
			// kept fragment.
			Fragment current = cActivity.getFragmentManager().findFragmentById(R.id.content_frame);
			if (current instanceof Loading) {
				ft.remove(current);
			}
			ft.attach(cFragment);
		} else {
			if (cFragment == null) {
				// Fragment.instantiate needs T to have a public no-argument constructor.
				cFragment = Fragment.instantiate(cActivity, cClass.getName());
			}
			// First selection, or the fragment was replaced meanwhile: it takes the frame over and
			// drops whatever is there, such as Loading.
			ft.replace(R.id.content_frame, cFragment, cTag);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Screens stacked over the tab's fragment are popped first, so it is back in the frame
		// and is detached; one replaced meanwhile comes back through replace on its next selection.
		cActivity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (cFragment != null && cFragment.isAdded()) {
			// Skipped when the fragment was replaced out of the frame, since it is then no longer
			// added.
			ft.detach(cFragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselecting changes nothing, except after a new sign-in in the same Main: Loading then
		// replaced this tab's fragment, and the download's selectTab reselects the tab.
		if (cActivity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Loading) {
			// cFragment is set here, as a tab is only reselected after its first selection.
			ft.replace(R.id.content_frame, cFragment, cTag);
		}
	}
}
