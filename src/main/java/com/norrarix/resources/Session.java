/*
 * Holds the credentials and tokens of one login session and turns them into an AccountManager
 * intent or into database values. Each setter returns this, so calls can be chained. The database
 * version code is set from DbGateway when the object is built.
 */
package com.norrarix.resources;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;

import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.db.DbGateway;

public class Session extends Resource
{
	private int dbVersioCode = DbGateway.DATABASE_VERSION_CODE;
	private int appVersioCode;
	private String email;
	private String password;
	private String mac_address;
	private String access_token;
	private String refresh_token;
	private long expire_in;
	private String token_type;

	public static final String ACCOUNT_KEY_ACCESSTOKEN = "access_token";
	public static final String ACCOUNT_KEY_REFRESHTOKEN = "refresh_token";
	public static final String ACCOUNT_KEY_EXPIRETOKEN = "expire_token";

	/**
	 * Default account type; setAccountType replaces it.
	 */
	private String accountType = "com.norrarix";

	public Session setUsername(String username) {
		email = username;
		return this;
	}

	public String getUsername() {
		return email;
	}

	public Session setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public Session setMacAddr(String macAddr) {
		mac_address = macAddr;
		return this;
	}

	public String getMacAddr() {
		return mac_address;
	}

	public Session setAccessToken(String token) {
		access_token = token;
		return this;
	}

	public String getAccessToken() {
		return access_token;
	}

	public Session setRefreshToken(String token) {
		refresh_token = token;
		return this;
	}

	public String getRefreshToken() {
		return refresh_token;
	}

	public Session setTokenType(String tokenType) {
		token_type = tokenType;
		return this;
	}

	public String getTokenType() {
		return token_type;
	}

	/**
	 * Adds expire_in to the current UTC epoch and returns the sum as a decimal string; for
	 * example, epoch 1000 with expire_in 3600 gives "4600".
	 */
	public String getTokenExpire() {
		long tokenExpire = Device.Utils.getUTCEpoch() + expire_in;
		return String.valueOf(tokenExpire);
	}

	public Session setAccountType(String accountType) {
		this.accountType = accountType;
		return this;
	}

	public String getAccountType() {
		return accountType;
	}

	public int getAppVersionCode() {
		return appVersioCode;
	}

	public int getDbVersionCode() {
		return dbVersioCode;
	};

	/**
	 * Puts the username, account type and access token under the standard AccountManager keys; any
	 * of them is null if its setter was never called.
	 */
	public Intent getSessionAuthenticationIntent() {
		Intent intent = new Intent();

		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, getUsername());
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, getAccessToken());

		return intent;
	}

	/**
	 * Stores whatever getPassword returns in the password_hashed column; only email and password
	 * are included, not the tokens.
	 */
	public ContentValues getSessionValues() {
		ContentValues values = new ContentValues();

		values.put("email", getUsername());
		values.put("password_hashed", getPassword());

		return values;
	}

	/**
	 * Every Session returns the same hash code, so hash-based collections put all sessions in one
	 * bucket and rely on equals.
	 */
	@Override
	public int hashCode() {
		return 0;
	}
}
