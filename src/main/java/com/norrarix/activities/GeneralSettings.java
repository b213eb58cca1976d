package com.norrarix.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.norrarix.R;
import com.norrarix.fragments.Settings;

/**
 * Hosts the Settings preference screen opened from Home's menu. As a FoboActivity it becomes
 * Application.getContext(), so the pickers and prompts of Settings show on this screen.
 */
public class GeneralSettings extends FoboActivity {

	/**
	 * Also the tag of the Settings fragment in the FragmentManager.
	 */
	private static final String TAG = "Activity.GeneralSettings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getActionBar().setTitle(R.string.title_actionbar_generalSettings);

		// A recreated activity gets its Settings back from the FragmentManager.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_frame, new Settings(), TAG)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home arrow closes this screen rather than going to a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Settings decides what back does (it closes this screen).
		((Settings) getFragmentManager().findFragmentById(R.id.settings_frame)).onBackPressed();
	}
}
