/*
 * A bound service hands the account framework the binder of a private
 * AbstractAccountAuthenticator, which it builds in onCreate. Only addAccount does work: it returns
 * a Bundle whose KEY_INTENT starts the Authentication screen, carrying the account type, token
 * type, a new-account flag and the framework's response object. editProperties throws and every
 * other request returns null.
 */
package com.norrarix.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.norrarix.activities.Authentication;

/**
 * Account authenticator for the com.norrarix account type. Adding an account opens the sign-in
 * screen; tokens are kept and refreshed by the app itself, so nothing else is served.
 */
public class Authenticator extends Service {

	private AccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onBind, so onBind can return this binder without a null check.
		authenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	private static class AccountAuthenticator extends AbstractAccountAuthenticator {
		private final Context context;

		AccountAuthenticator(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * Hands back the sign-in screen with the same extras Main starts it with.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Intent intent = new Intent(context, Authentication.class);
			intent.putExtra(Authentication.INTENT_ACCOUNT_TYPE, accountType);
			intent.putExtra(Authentication.INTENT_AUTHTOKEN_TYPE, authTokenType);
			intent.putExtra(Authentication.INTENT_ACCOUNT_ISNEW, true);
			// The response object goes in under the framework's own key, so the started screen
			// holds the handle for answering this request.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

			Bundle bundle = new Bundle();
			// A result holding KEY_INTENT instead of an account name makes AccountManager start
			// that screen for the caller.
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// Unlike the other requests, which answer null, editing properties fails with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
