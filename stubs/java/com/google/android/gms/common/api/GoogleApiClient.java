/*
 * Stand-in for Google Play Services' GoogleApiClient: the connection to Play Services that the
 * location and activity recognition calls go through. The services are local here, so connecting
 * always succeeds and is reported to the connection callbacks at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Client for the Play Services APIs it was built with; made by GoogleApiClient.Builder.
 */
public abstract class GoogleApiClient {

	private static final String TAG = "Gms.GoogleApiClient";

	/**
	 * Marks the client connected and calls onConnected(null) on every connection callback. A
	 * client that is already connected stays as it is and reports nothing.
	 */
	public abstract void connect();

	public abstract void disconnect();

	public abstract boolean isConnected();

	/**
	 * The context the client was built with; the APIs reach the Android services through it.
	 */
	public abstract Context getContext();

	/**
	 * Told when the client has connected or its connection was suspended.
	 */
	public interface ConnectionCallbacks {

		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	/**
	 * Told when a connection could not be made.
	 */
	public interface OnConnectionFailedListener {

		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	/**
	 * Collects the context, APIs and listeners of a new client. Failed-connection listeners are
	 * kept here only, as no connection fails.
	 */
	public static final class Builder {

		private final Context context;
		private final List<Api<?>> apis = new ArrayList<Api<?>>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api<?> api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			// No check that an API was added; Play Services' build() throws when none was.
			return new Client(context, apis, connectionCallbacks);
		}
	}

	/**
	 * The client the Builder makes. It takes no failed listeners: the local services cannot refuse
	 * a connection.
	 */
	private static final class Client extends GoogleApiClient {

		private final Context context;
		private final List<Api<?>> apis;
		private final List<ConnectionCallbacks> connectionCallbacks;
		private boolean connected;

		Client(Context context, List<Api<?>> apis, List<ConnectionCallbacks> connectionCallbacks) {
			this.context = context;
			this.apis = new ArrayList<Api<?>>(apis);
			this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
		}

		@Override
		public void connect() {
			if (connected)
				return;
			connected = true;
			Log.i(TAG, "connected: " + apis);
			// Callbacks run inside connect() here; Play Services calls them later, after connect()
			// has returned.
			for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
				// A callback may disconnect the client again (AR does); the others are still told.
				callbacks.onConnected(null);
			}
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public Context getContext() {
			return context;
		}
	}
}
