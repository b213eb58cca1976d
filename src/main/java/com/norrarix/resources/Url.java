package com.norrarix.resources;

import com.norrarix.R;
import com.norrarix.utils.Application;

/**
 * Cloud service addresses. toString() gives the base URL (string resource api_base_url) followed
 * by the path, a String.format pattern: %s is the account e-mail, then any further arguments in
 * the order shown.
 */
public enum Url
{
	UserLogin("user/login"),
	UserSignUp("user/signup"),
	UserRemind("user/remind"),
	UserRefreshToken("user/%s/token/refresh"),
	UserChangePassword("user/%s/password"),
	UserRegisterDevice("user/%s/device"),
	UserHelperlist("user/%s/helpers"),
	UserHelpeelist("user/%s/helpees"),
	SyncDataUpload("user/%s/syncdata/upload"),
	SyncDataDownload("user/%s/syncdata/download"),
	SyncFileUpload("user/%s/file/upload"),
	/** account, file name */
	SyncFileDownload("user/%s/file/download?file_name=%s"),
	/** account, first notification id wanted (int) */
	CloudNotifications("user/%s/notifications?start_id=%d"),
	SosNewNotification("user/%s/notifications/sos");

	private final String path;

	private Url(String path)
	{
		this.path = path;
	}

	@Override
	public String toString()
	{
		// The base is read on every call and paths start without "/", so api_base_url must end
		// with one.
		return Application.getStringResourceById(R.string.api_base_url) + path;
	}
}
