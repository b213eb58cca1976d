package com.norrarix.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.norrarix.R;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.ChangePwd;
import com.norrarix.activities.FoboActivity;
import com.norrarix.asynctasks.PostTask;
import com.norrarix.dialogs.Alert;
import com.norrarix.listeners.AsyncEmptyFail;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.DLeTagManager;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.TagManager;
import com.norrarix.utils.db.DbGateway;
import com.norrarix.utils.db.DbTableGateway;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The signed-in user: account requests to the server (sign-in, sign-up, reminder, password change,
 * token refresh, push registration), sign-out, and reads of the local api_user row.
 */
public class User {

	/**
	 * Also the tag of every alert shown from here.
	 */
	private static final String TAG = "Resource.User";

	private static final String PREF_KEY_GCM_REGID = "gcm_regid";

	/* log table */

	public static class LogValues implements DbTableGateway.TableLog {
		public String user_id;
		public String firstname;
		public String lastname;
		public String email;
		public String password_hashed;
		public String picname;
		public String sos_message;
	}

	public static class LogConditions implements DbTableGateway.TableLog {
		public String email;
	}

	/* static functions */

	/**
	 * Signs in; the caller shows the loading dialog. On success the session becomes the account
	 * (through the activity), the first sync is requested and the activity finishes, so Main shows
	 * Loading until the download completes.
	 */
	public static void doLogin(final Authentication activity, final String email, final String password) {
		PostTask loginTask = new PostTask(new AsyncTask.AsyncBuilder()
				.setRequestResource(new Params().addParam("email", email).addParam("password", password))
				.setResponseResource(new Session())
				.setCompleteListener(new AsyncTask.CompleteListener() {
					@Override
					public void onTaskSuccessful(Resource result) {
						Session session = (Session) result;
						// The session carries the typed e-mail and password before it is stored
						// and handed to the activity.
						Application.setSession(session.setUsername(email).setPassword(password));
						activity.finalizeAuth(session);
						Application.forceSync(new Bundle());
						activity.finish();
					}

					@Override
					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "doLogin.onTaskError");
						// A server error means the sign-in was refused; a failed task is reported
						// as missing internet.
						alert(R.string.alert_title_fail, R.string.alert_signin_failed);
					}
				}).setFailListener(new AsyncTask.FailListener() {
					@Override
					public void onTaskFail(Resource result) {
						Log.d(TAG, "doLogin.onTaskFail");
						alert(R.string.alert_title_fail, R.string.alert_internetNeeded);
					}
				}));

		// UserLogin, UserSignUp and UserRemind have no %s, so their URLs are used without
		// String.format.
		loginTask.execute(Url.UserLogin.toString());
	}

	/**
	 * Creates the account; the outcome is shown in an alert, and the user then signs in.
	 */
	public static void doSignUp(String email, String password, String vpassword) {
		PostTask signUpTask = new PostTask(new AsyncTask.AsyncBuilder()
				.setRequestResource(new Params().addParam("email", email).addParam("password", password)
						.addParam(Users.EXTRA_COL_PASSWORD_VERIFICATION, vpassword))
				.setResponseResource(new Empty())
				.setCompleteListener(new AsyncTask.CompleteListener() {
					@Override
					public void onTaskSuccessful(Resource result) {
						alert(R.string.alert_title_success, R.string.alert_signup_success);
					}

					@Override
					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "doSignUp.onTaskError");
						alert(R.string.alert_title_fail, R.string.alert_signup_failed);
					}
				}).setFailListener(new AsyncTask.FailListener() {
					@Override
					public void onTaskFail(Resource result) {
						Log.d(TAG, "doSignUp.onTaskFail");
						alert(R.string.alert_title_fail, R.string.alert_internetNeeded);
					}
				}));

		signUpTask.execute(Url.UserSignUp.toString());
	}

	/**
	 * Asks the server to send a password reminder to the e-mail; the outcome is shown in an alert.
	 */
	public static void doRemind(String email) {
		PostTask remindTask = new PostTask(new AsyncTask.AsyncBuilder()
				.setRequestResource(new Params().addParam("email", email))
				.setResponseResource(new Empty())
				.setCompleteListener(new AsyncTask.CompleteListener() {
					@Override
					public void onTaskSuccessful(Resource result) {
						alert(R.string.alert_title_success, R.string.alert_remind_success);
					}

					@Override
					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "doRemind.onTaskError");
						alert(R.string.alert_title_fail, R.string.alert_remind_failed);
					}
				}).setFailListener(new AsyncTask.FailListener() {
					@Override
					public void onTaskFail(Resource result) {
						Log.d(TAG, "doRemind.onTaskFail");
						alert(R.string.alert_title_fail, R.string.alert_internetNeeded);
					}
				}));

		remindTask.execute(Url.UserRemind.toString());
	}

	/**
	 * Sends the new password; ChangePwd hears the outcome through ACTION_CHANGEPWD. The account
	 * keeps the new password only once the server took it.
	 */
	public static void updatePassword(final String newPassword) {
		// The access token is read when the task is built, not when it is sent.
		PostTask chgPwdTask = new PostTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
				.setRequestResource(new Params().addParam("password", newPassword))
				.setResponseResource(new Empty())
				.setCompleteListener(new AsyncTask.CompleteListener() {
					@Override
					public void onTaskSuccessful(Resource result) {
						Application.setAccountPassword(newPassword);
						sendChangePwdResult(ChangePwd.EXTRA_CHANGEPWD_COMPLETED);
					}

					@Override
					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "updatePassword.onTaskError");
						sendChangePwdResult(ChangePwd.EXTRA_CHANGEPWD_FAILED);
					}
				}).setFailListener(new AsyncTask.FailListener() {
					@Override
					public void onTaskFail(Resource result) {
						Log.d(TAG, "updatePassword.onTaskFail");
						sendChangePwdResult(ChangePwd.EXTRA_CHANGEPWD_FAILED);
					}
				}));

		chgPwdTask.execute(String.format(Url.UserChangePassword.toString(), Application.getAccountName()));
	}

	private static void sendChangePwdResult(String extra) {
		Intent intent = new Intent(ChangePwd.ACTION_CHANGEPWD);
		// The value is always true; ChangePwd tells the outcome by which extra is present.
		intent.putExtra(extra, true);
		Application.getContext().sendBroadcast(intent);
	}

	/**
	 * Silently trades the account's refresh token for a new access token and stores the new
	 * tokens and expiry on the account.
	 */
	public static void doRefreshToken() {
		PostTask refreshTask = new PostTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
				.setRequestResource(new Params().addParam("refresh_token", Application.getAccountData(Session.ACCOUNT_KEY_REFRESHTOKEN)))
				.setResponseResource(new Session())
				.setCompleteListener(new AsyncTask.CompleteListener() {
					@Override
					public void onTaskSuccessful(Resource result) {
						Session session = (Session) result;
						// On success the access token, refresh token and expiry are all replaced;
						// on error or failure the old ones stay.
						Application.getAccountManager().setAuthToken(Application.getAccount(), Application.AUTHTOKEN_TYPE_FULL_ACCESS, session.getAccessToken());
						Application.setAccountData(Session.ACCOUNT_KEY_REFRESHTOKEN, session.getRefreshToken());
						Application.setAccountData(Session.ACCOUNT_KEY_EXPIRETOKEN, session.getTokenExpire());
						Log.i(TAG, "Auth token refreshed");
					}

					@Override
					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "doRefreshToken.onTaskError");
					}
				}).setFailListener(new AsyncEmptyFail()));

		refreshTask.execute(String.format(Url.UserRefreshToken.toString(), Application.getAccountName()));
	}

	/**
	 * Gets a push registration id off the UI thread and sends it to the server; the id is kept in
	 * the "gcm_regid" preference once the server took it, so Main asks again after a failure.
	 */
	public static void getRegisterId() {
		new android.os.AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// register blocks on the network, so it runs here off the UI thread.
					return GoogleCloudMessaging.getInstance(Application.getContext()).register(Application.APPLICATION_GCM_SENDER_ID);
				} catch (IOException e) {
					Log.d(TAG, "getRegisterId: " + e.getMessage());
				}
				// Null on failure; onPostExecute then sends nothing.
				return null;
			}

			@Override
			protected void onPostExecute(final String regId) {
				if (TextUtils.isEmpty(regId)) {
					return;
				}

				// onPostExecute runs on the UI thread, so the PostTask starts from there.
				PostTask registerTask = new PostTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
						.setRequestResource(new Params().addParam(FoboActivity.DEVICE_REG_ID, regId))
						.setResponseResource(new Empty())
						.setCompleteListener(new AsyncTask.CompleteListener() {
							@Override
							public void onTaskSuccessful(Resource result) {
								Application.getDefaultSharedPrefEditor().putString(PREF_KEY_GCM_REGID, regId).commit();
							}

							@Override
							public void onTaskError(Error resourceErr) {
								Log.d(TAG, "getRegisterId.onTaskError");
							}
						}).setFailListener(new AsyncEmptyFail()));

				registerTask.execute(String.format(Url.UserRegisterDevice.toString(), Application.getAccountName()));
			}
		}.execute();
	}

	/**
	 * Stops the services, forgets the sync and push state, removes the account and the local
	 * database, drops the tags held in memory and finishes the activity; Main then opens sign-in.
	 */
	public static void doSignOut(Activity activity) {
		// Services stop first, before the account and database are removed.
		Device.App.stopBootServices();
		// Both keys are removed so a later sign-in starts without the old sync marker and push id.
		Application.getDefaultSharedPrefEditor().remove(SyncLogs.PREF_KEY_SYNC_DL).remove(PREF_KEY_GCM_REGID).commit();
		Application.removeAccount();
		DbGateway.destroy();
		TagManager.clear();
		DLeTagManager.clear();
		activity.finish();
	}

	/**
	 * A profile is complete when name, SOS message and picture are set; empty columns hold "0".
	 */
	public static boolean isUserProfileComplete() {
		Users users = new Users();
		String username = Application.getAccountName();
		String[] cols = new String[] { Users.COL_FNAME, Users.COL_SOS_MESSAGE, Users.COL_PICNAME };
		for (String col : cols) {
			String value = users.fetchColByUsername(username, col);
			// isEmpty also covers a null result; a picname of "0", for example, makes the profile
			// incomplete.
			if (TextUtils.isEmpty(value) || DbTableGateway.COL_DEFAULT_VALUE.equals(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The user's key written to paired tags (stored in the lastname column).
	 */
	public static String getSecretKey() {
		Users users = new Users();
		return users.fetchColByUsername(Application.getAccountName(), Users.COL_SECRETKEY);
	}

	/**
	 * Shows an alert on the main thread: fail listeners may be called from the task's worker
	 * thread.
	 */
	private static void alert(final int title, final int message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Alert.show(title, message, TAG);
			}
		});
	}
}
