// Stand-in for Google Play services' GoogleApiClient: connect() reports onConnected on the main
// thread (there is nothing to reach); disconnect() stops whatever was started through the client,
// such as location updates. getContext and onDisconnect serve the other stand-ins.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		/**
		 * These failure listeners are stored but never handed to the client, so none is ever
		 * called, unlike the real client, which calls them when a connection fails.
		 */
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<Runnable> onDisconnect = new ArrayList<Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		this.context = builder.context;
		this.callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		// The post always ends in onConnected, and onConnectionSuspended is never called here,
		// unlike the real client.
		handler.post(() -> {
			if (!connecting) return;
			connecting = false;
			connected = true;
			for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
				callback.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
		List<Runnable> stops = new ArrayList<Runnable>(onDisconnect);
		onDisconnect.clear();
		for (Runnable stop : stops) stop.run();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public Context getContext() {
		return context;
	}

	/** Runs stop when the client disconnects. */
	public void onDisconnect(Runnable stop) {
		onDisconnect.add(stop);
	}
}
