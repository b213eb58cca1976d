/*
 * Main is the tabbed start screen, shown only after sign-in. onCreate starts the boot services and
 * the tabs at once when a saved account has a non-empty access token; otherwise onResume launches
 * Authentication, and an OK result shows the Loading page so that the next onResume starts the
 * boot services. isNewAccount and isRegistered carry this state between onCreate, onActivityResult
 * and onResume. selectTab builds the two tabs and picks one from the notification extras, and back
 * presses go to the visible tab fragment.
 */
package com.norrarix.activities;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.norrarix.R;
import com.norrarix.fragments.Home;
import com.norrarix.fragments.Loading;
import com.norrarix.fragments.SosControl;
import com.norrarix.fragments.SosList;
import com.norrarix.listeners.TopTab;
import com.norrarix.resources.User;
import com.norrarix.services.NGcm;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.db.DbHelper;

public class Main extends FoboActivity {
    public final static String TAG = "Activity.Main";

    public static final String EXTRA_NOTIFICATION_ACTION = "com.norrarix.activities.main.EXTRA_NOTIFICATION_ACTION";
    public static final String EXTRA_NOTIFICATION_STARTWITH = "com.norrarix.activities.main.EXTRA_NOTIFICATION_STARTWITH";
    public static final String EXTRA_NOTIFICATION_TYPE = "com.norrarix.activities.main.EXTRA_NOTIFICATION_TYPE";

    public final static int STARTWITH_TAG = 1;
    public final static int STARTWITH_GCM = 2;
    public final static int STARTWITH_SOS = 3;

    private CharSequence mTitle;
    private boolean isNewAccount = true;
    /**
     * Set by an OK authentication result and cleared by the onResume that starts the boot
     * services, so they start once per sign-in; Android calls onActivityResult before onResume,
     * which this relies on.
     */
    private boolean isRegistered = false;
    public static final String ACTION_APP_LAUNCHED = "com.norrarix.activities.main.ACTION_CHARACTERISTIC_CHANGED";


    public static final int REQUEST_CODE_AUTH = 1;
    public static TabFragment activeFragment;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only a sign-in that Authentication finished (RESULT_OK) counts; after a cancelled one the
        // next onResume launches authentication again.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A finished sign-in: the next onResume starts the boot services instead of launching
        // authentication again.
        isNewAccount = false;
        isRegistered = true;
        switch (requestCode) {
            case REQUEST_CODE_AUTH:


                // Show the loading page after authentication
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, new Loading())
                        .commit();

                break;

        }

    }

    @Override
    public void onBackPressed() {
        ActionBar actionBar = getActionBar();
        // The tab tag doubles as the fragment tag; both are the tab title string set in
        // actionbarSetup, so a renamed title still matches. With no tab selected yet, or its
        // fragment replaced (the Loading page), back takes the default handling.
        ActionBar.Tab tab = actionBar.getSelectedTab();
        Fragment fragment = tab == null ? null : getFragmentManager().findFragmentByTag((String) tab.getTag());
        // Every fragment added under a tab title must implement TabFragment, or this cast throws
        // ClassCastException.
        if (fragment != null && fragment.isVisible()) {
            ((TabFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // A saved account alone does not skip sign-in: its access token must also be non-empty,
        // and TextUtils.isEmpty counts null as empty.
        if (Application.getAccount() != null) {
            String authToken = Application.getAccessToken();
            if (!TextUtils.isEmpty(authToken)) {
                Log.e(TAG, "Saved auth token found");
                User.doRefreshToken();
                if (Device.hasPlayServices()) {
                    // A missing gcm_regid preference reads as empty, so with Play services present
                    // a device with no stored id asks for one on each such start.
                    if (Application.getDefaultSharedPref().getString("gcm_regid", "").isEmpty()) {
                        User.getRegisterId();
                    }
                }
                isNewAccount = false;
            }
        }

        if (!isNewAccount) {
            Device.App.startBootServices();
            selectTab();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DbHelper.closeInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume leaves the screen alone only when all four checks pass: the sync_downloaded key
        // exists (its value is not read), an account and its name exist, and Users holds that
        // name.
        if (Application.getDefaultSharedPref().contains("sync_downloaded") && Application.getAccount() != null &&
                Application.getAccountName() != null && Users.isUserExist(Application.getAccountName())) {


            Log.e(TAG, "AccountName()" + AccountManager.get(this));
        } else {
            // Clearing the flag means a later resume that still fails the checks launches
            // Authentication again instead of restarting the services.
            if (isRegistered) {
                Device.App.startBootServices();
                isRegistered = false;
            } else {
                addNewAccount();
            }
        }

    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }


    /**
     * Fragments behind the tabs implement this to take the back press; when one is visible, the
     * activity's default back handling is skipped.
     */
    public static interface TabFragment {
        public void onBackPressed();
    }

    private void actionbarSetup() {
        ActionBar actionBar = getActionBar();
        // Home is not shown as a back button
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Home button on left top corner is not clickable
        actionBar.setHomeButtonEnabled(false);

        // Tabs are built only while the bar has none, so repeated selectTab calls keep one pair.
        // drawer_lables needs at least two titles; tab 0 is Home and tab 1 is SosList, the indexes
        // selectTab selects by.
        if (actionBar.getTabCount() <= 0) {
            String[] tabTitles = getResources().getStringArray(R.array.drawer_lables);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // get TabItems [] array and fill tabs with it
            ActionBar.Tab tab = actionBar.newTab().setText(tabTitles[0]).setTag(tabTitles[0]).setTabListener(new TopTab<Home>(this, tabTitles[0], Home.class));
            actionBar.addTab(tab);
            tab = actionBar.newTab().setText(tabTitles[1]).setTag(tabTitles[1]).setTabListener(new TopTab<SosList>(this, tabTitles[1], SosList.class));
            actionBar.addTab(tab);

        }
    }

    /**
     * Starts Authentication for a result under REQUEST_CODE_AUTH, asking for a new com.norrarix
     * account with FULL_ACCESS; FLAG_ACTIVITY_CLEAR_TOP removes activities above an Authentication
     * already in the task.
     */
    private void addNewAccount() {
        // Start authenticate


        Intent mIntent = new Intent(this, Authentication.class);
        mIntent.putExtra("ACCOUNT_TYPE", "com.norrarix");
        mIntent.putExtra("AUTH_TYPE", "FULL_ACCESS");
        mIntent.putExtra("ACCOUNT_ISNEW", true);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(mIntent, REQUEST_CODE_AUTH);
    }

    @Override
    protected void selectTab() {
        actionbarSetup();

        // The type defaults to -1 when the extra is absent: an ordinary launch gives -1 and lands
        // on Home, while any type from 0 up to GcmNotifications.TYPE_SOS selects the SosList tab.
        int type = getIntent().getIntExtra(EXTRA_NOTIFICATION_TYPE, -1);
        ActionBar actionBar = getActionBar();
        NGcm.resetCounter();
        Log.e(TAG, "type" + type);
        if (type <= GcmNotifications.TYPE_SOS && type > -1) {
            int action = getIntent().getIntExtra(EXTRA_NOTIFICATION_ACTION, -1);

            actionBar.selectTab(actionBar.getTabAt(1));
            // Action 0 also puts SosControl over the list on the back stack, so a back press can
            // pop it; any other action, including the default -1, stays on the list.
            switch (action) {
                case 0:

                    FragmentManager fm = getFragmentManager();
                    fm.beginTransaction().replace(R.id.content_frame, new SosControl(), null)
                            .addToBackStack(null).commit();

                    break;
                default:
                    break;
            }
        } else {
            actionBar.selectTab(actionBar.getTabAt(0));

        }

    }

}
