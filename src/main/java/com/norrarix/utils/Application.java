/*
 * Keeps app-wide state in static fields behind static helpers: the Context and AccountManager
 * stored by setContext, the user Session, a single progress dialog and a list of pending intents.
 * The resource, preference, account and sync helpers all read the stored context or account
 * manager, so setContext has to run before any of them. Account helpers find the account through
 * getAccount, which falls back to the session's username until an account is registered. forceSync
 * turns on the two sync flags that AppLogHandler's provider observer checks before it requests a
 * sync.
 */
package com.norrarix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.norrarix.resources.Session;
import com.norrarix.services.SZTransitionsReporter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class Application extends android.app.Application {

	public static final String PREF_NAME							= "com.norrarix";
	public static final String ACCOUNT_TYPE							= "com.norrarix";
	public static final String APPLICATION_KEY						= "YOUR_APPLICATION_KEY";
	public static final String APPLICATION_SECRET					= "YOUR_APPLICATION_SECRET";
	public static final String APPLICATION_KEY_LABEL				= "key";
	public static final String APPLICATION_SECRET_LABEL				= "secret";
	public static final String APPLICATION_GCM_SENDER_ID			= "YOUR_GCM_SENDER_ID";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS			= "FULL_ACCESS";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL		= "Full access to FOBO Cloud";
	public static final String AUTHTOKEN_TYPE_FOBOTAG_ACCESS		= "FOBOTAG_ACCESS";
	public static final String AUTHTOKEN_TYPE_FOBOTAG_ACCESS_LABEL	= "Limite access to FOBO Cloud - FOBOTag only";
	public static final String AUTHTOKEN_TYPE_FOBOTIRE_ACCESS		= "FOBOTIRE_ACCESS";
	public static final String AUTHTOKEN_TYPE_FOBOTIRE_ACCESS_LABEL	= "Limite access to FOBO Cloud - FOBOTire only";
	public static final String AUTHTOKEN_TYPE_SOS_ACCESS			= "SOS_ACCESS";
	public static final String AUTHTOKEN_TYPE_SOS_ACCESS_LABEL		= "Limite access to FOBO Cloud - SOS only";

	private static Context context;
	private static Session session;
	/**
	 * Holds only the most recently shown dialog; isOverallDialog records whether hideLoading may
	 * dismiss it.
	 */
	private static ProgressDialog dialog;
	private static boolean isOverallDialog;
	private static ArrayList<Intent> appPendingIntents;
	private static AccountManager accManager;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public static void showLoading(int msg) {
		showLoading(msg, true);
	}
	
	/**
	 * Shows an indeterminate dialog in the stored context. Passing overallDialog false keeps
	 * hideLoading from closing it, so only hideNonIndeterminateLoading dismisses it.
	 */
	public static void showLoading(int msg, boolean overallDialog) {
		dialog = ProgressDialog.show(context, null, Application
				.getStringResourceById(msg), true);
		isOverallDialog = overallDialog;
	}
	
	public static void hideLoading() {
		// A dialog shown with overallDialog false stays open here.
		if (dialog != null && dialog.isShowing() && isOverallDialog) {
			Log.i("Application", "hideLoading");
			dialog.dismiss();
		}
	}
	
	public static void hideNonIndeterminateLoading() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * onCreate does not store the context, so the stored context comes only from this call. The
	 * AccountManager is taken from the same context, and getAccessToken reads that field directly.
	 */
	public static void setContext(Context context) {
		Application.context = context;
		// acquire the default account manager for our application
		accManager = AccountManager.get(context);
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static void setSession(Session session) {
		Application.session = session;
	}
	
	public static Session getSession() {
		return session;
	}
	
	public static String getStringResourceById(int id) {
		// An id that matches no string resource makes getString throw Resources.NotFoundException.
		return context.getResources().getString(id);
	}
	
	public static String getStringResourceByName(String name) {
		return getStringResourceById(getStringResourceIdentifierByName(name));
	}
	
	public static int getArrayResourceIdentifierByName(String name) {
		return getResourceIdentifierByName(name, "string-array");
	}
	
	public static int getStringResourceIdentifierByName(String name) {
		return getResourceIdentifierByName(name, "string");
	}
	
	public static int getResourceIdentifierByName(String name, String defType) {
		// getIdentifier returns 0 when this package has no resource of that name and type, and
		// getStringResourceByName then fails on id 0. For example, "title" with "string" gives the
		// id of the string resource named title.
		return context.getResources().getIdentifier(name, defType, getAppPackageName());
	}
	
	public static String getAppPackageName() {
		return context.getPackageName();
	}
	
	public static ContentProviderClient getContentProviderClient(Uri uri) {
		return context.getContentResolver().acquireContentProviderClient(uri);
	}
	
	public static SharedPreferences getDefaultSharedPref() {
		// Every preference helper uses this one private file named PREF_NAME.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences.Editor getDefaultSharedPrefEditor() {
		return getDefaultSharedPref().edit();
	}
	
	public static AccountManager getAccountManager() {
		return accManager;
	}
	
	public static Account getAccount() {
		Account[] accounts = getAccountManager().getAccountsByType(ACCOUNT_TYPE);
		// For example, with no registered account and a session username of "ann", this returns an
		// unregistered Account("ann", ACCOUNT_TYPE). With no account and either no session or an
		// empty username, it returns null. The session's username must not be null, because
		// isEmpty is called on it.
		return accounts.length > 0 ? accounts[0] : 
			(session != null && !session.getUsername().isEmpty() ? new Account(session.getUsername(), ACCOUNT_TYPE) : null);
	}
	
	public static void removeAccount() {
		// Clearing the session also removes getAccount's fallback, so afterwards it returns only
		// an account that is still registered.
		getAccountManager().removeAccount(getAccount(), null, null);
		session = null;
	}
	
	public static String getAccountName() {
		// Dereferences getAccount's result, so this needs either a registered account or a session
		// with a username.
		return getAccount().name;
	}
	
	public static void setAccountPassword(String password) {
		getAccountManager().setPassword(getAccount(), password);
	}
	
	public static String getAccountPassword() {
		return getAccountManager().getPassword(getAccount());
	}
	
	public static String getAccountData(String key) {
		return getAccountManager().getUserData(getAccount(), key);
	}
	
	public static void setAccountData(String key, String data) {
		getAccountManager().setUserData(getAccount(), key, data);
	}
	
	public static String getAccessToken() {
		// peekAuthToken returns only a token already stored under FULL_ACCESS and makes no network
		// request. It returns null when none is stored.
		return accManager.peekAuthToken(getAccount(), AUTHTOKEN_TYPE_FULL_ACCESS);
	}
	
	public static void setupAccount() {
		// Needs a session with a username and tokens. Before registration, each getAccount call
		// builds the account from the session username. Once addAccountExplicitly has run, the
		// later calls find the registered account instead.
		getAccountManager().addAccountExplicitly(getAccount(), session.getPassword(), null);
		getAccountManager().setAuthToken(getAccount(), AUTHTOKEN_TYPE_FULL_ACCESS, session.getAccessToken());
		getAccountManager().setUserData(getAccount(), "refresh_token", session.getRefreshToken());
		getAccountManager().setUserData(getAccount(), "expire_token", session.getTokenExpire());
	}
	
	public static void forceSync(Bundle bundle) {
		// turn on automatic syncing for the account
		ContentResolver.setIsSyncable(Application.getAccount(), "com.norrarix.provider", 1);
		ContentResolver.setSyncAutomatically(Application.getAccount(), "com.norrarix.provider", true);

		// Start Sync
		ContentResolver.requestSync(Application.getAccount(), "com.norrarix.provider", bundle);
	}
	
	public static String getRawResourceUri(int id) {
		return "android.resource://" + PREF_NAME + "/" + id;
	}
	
	public static void addGeofences(GoogleApiClient apiClient) {
		// Geofences registered under the transition PendingIntent are removed first, so the set
		// added below replaces them instead of adding to them.
		if (apiClient != null && apiClient.isConnected()) {
			LocationServices.GeofencingApi.removeGeofences(apiClient,
					SZTransitionsReporter.getTransitionPendingIntent());
		}
		
		List<Geofence> geofencesList = TagManager.getLoadedGeofences(); 
		// An empty or null list leaves only the removal above, which clears all geofences; a
		// disconnected client gets neither call.
		if (geofencesList == null || geofencesList.size() <= 0){
			// no geofences
		} else if (apiClient != null && apiClient.isConnected()) {
			LocationServices.GeofencingApi.addGeofences(apiClient,
					geofencesList,
					SZTransitionsReporter.getTransitionPendingIntent());
        }
	}
	
	public static ArrayList<Intent> getPendingIntents() {
		// Returns null until the first addPendingIntent, and after that the live list itself.
		return appPendingIntents;
	}
	
	public static void addPendingIntent(Intent pIntent) {
		if (appPendingIntents == null) {
			appPendingIntents = new ArrayList<Intent>();
		}
		appPendingIntents.add(pIntent);
	}
}
