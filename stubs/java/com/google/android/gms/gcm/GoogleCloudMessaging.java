/*
 * Stand-in for Google Play Services' GoogleCloudMessaging: registers the app for push messages and
 * tells the kind of a received push. A push is a service event: it comes as the
 * com.google.android.c2dm.intent.RECEIVE broadcast, whose extras are the message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration and message typing for one application.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * An instance for the application the context belongs to. It holds nothing but that context,
	 * so each call may make a new one.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Makes a new registration id for this application and these senders:
	 * "<package>:<sender ids>:<random UUID>". The app sends it to its server, which pushes to it.
	 */
	public String register(String... senderIds) throws IOException {
		// This id is made locally and nothing is thrown; the real register asks the GCM servers
		// and can throw IOException.
		return context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
	}

	/**
	 * The intent's "message_type" extra when it has one; otherwise MESSAGE_TYPE_MESSAGE for a
	 * received push, and null for any other intent.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		if (messageType != null)
			return messageType;
		return ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
	}
}
