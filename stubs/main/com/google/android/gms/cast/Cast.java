// Stand-in for com.google.android.gms.cast.Cast of Google Play services cast (not served by any registry here).
// Cast.API is a real Api of the served play-services-base: GoogleApiClient.connect() builds and connects its client,
// which stands for the cast receiver on this machine and connects at once (the served client starts it from its worker
// thread; onConnected then arrives on the client's looper). CastApi launches, joins and stops the
// receiver app, keeps its volume and reports changes to the Cast.Listener; its results arrive through
// PendingResult.setResultCallback on the main looper. The receiver app keeps the settings its custom messages give.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Cast {
	private static final Api.ClientKey<CastClient> CLIENT_KEY = new Api.ClientKey<>();

	public static final Api<CastOptions> API = new Api<>("Cast.API",
			new Api.AbstractClientBuilder<CastClient, CastOptions>() {
				@Override
				public CastClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
						CastOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
						GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
					return new CastClient(context, looper, options.mListener, connectionCallbacks);
				}
			}, CLIENT_KEY);

	public static final CastApi CastApi = new CastApi() {
		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
				boolean relaunchIfRunning) {
			// Joins the receiver app if it already runs, else (re)starts it with a new session.
			if (relaunchIfRunning || !applicationId.equals(CastClient.sApplicationId)) {
				RemoteMediaPlayer.endSession();
				CastClient.sApplicationId = applicationId;
				CastClient.sSessionId = UUID.randomUUID().toString();
				CastClient.sSettings = new JSONObject();
				client.getClient(CLIENT_KEY).post(Listener::onApplicationStatusChanged);
			}
			final String sessionId = CastClient.sSessionId;
			ApplicationConnectionResult result = new ApplicationConnectionResult() {
				@Override
				public String getSessionId() {
					return sessionId;
				}

				@Override
				public Status getStatus() {
					return Status.RESULT_SUCCESS;
				}
			};
			return PendingResults.immediatePendingResult(result, client);
		}

		@Override
		public PendingResult<Status> leaveApplication(GoogleApiClient client) {
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			RemoteMediaPlayer.endSession();
			CastClient.sApplicationId = null;
			CastClient.sSessionId = null;
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
		}

		@Override
		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
			// The receiver app keeps the settings that a JSON message on its own namespace gives.
			try {
				// A message that is not a JSON object fails here with an error status; the real
				// call sends any string on the namespace.
				JSONObject settings = new JSONObject(message);
				for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext();) {
					String key = keys.next();
					CastClient.sSettings.put(key, settings.get(key));
				}
				return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
			} catch (JSONException e) {
				return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.ERROR), client);
			}
		}

		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
				MessageReceivedCallback callbacks) throws IOException {
			// The stand-in receiver's media channel answers through the RemoteMediaPlayer itself; its own status
			// messages go to the player attached last.
			if (callbacks instanceof RemoteMediaPlayer) {
				RemoteMediaPlayer.sAttached = (RemoteMediaPlayer) callbacks;
			}
		}

		@Override
		public String getApplicationStatus(GoogleApiClient client) {
			// The text is made up here; the real status is what the running receiver app reports.
			return CastClient.sApplicationId == null ? null : "Running " + CastClient.sApplicationId;
		}

		@Override
		public void setVolume(GoogleApiClient client, double volume) throws IOException {
			CastClient.sVolume = volume;
			client.getClient(CLIENT_KEY).post(Listener::onVolumeChanged);
		}

		@Override
		public double getVolume(GoogleApiClient client) {
			return CastClient.sVolume;
		}
	};

	public interface CastApi {
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
				boolean relaunchIfRunning);

		PendingResult<Status> leaveApplication(GoogleApiClient client);

		PendingResult<Status> stopApplication(GoogleApiClient client);

		PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
				throws IOException;

		String getApplicationStatus(GoogleApiClient client);

		void setVolume(GoogleApiClient client, double volume) throws IOException;

		double getVolume(GoogleApiClient client);
	}

	public interface ApplicationConnectionResult extends Result {
		String getSessionId();
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public static class Listener {
		public void onApplicationStatusChanged() {
		}

		public void onVolumeChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static final class CastOptions implements Api.ApiOptions.HasOptions {
		final Listener mListener;

		private CastOptions(Listener listener) {
			mListener = listener;
		}

		/**
		 * The device is ignored here; the real builder ties the options to that device.
		 */
		public static Builder builder(CastDevice castDevice, Listener castListener) {
			return new Builder(castListener);
		}

		public static final class Builder {
			private final Listener mListener;

			private Builder(Listener listener) {
				mListener = listener;
			}

			public Builder setVerboseLoggingEnabled(boolean enabled) {
				return this;
			}

			public CastOptions build() {
				return new CastOptions(mListener);
			}
		}
	}

	/**
	 * The connection to the cast receiver on this machine. The receiver's state (running app, session, volume) outlives
	 * each connection; it starts afresh with each Application (each Robolectric test has its own).
	 */
	private static final class CastClient implements Api.Client {
		private static Context sApplicationContext;
		static String sApplicationId;
		static String sSessionId;
		static double sVolume = 1.0;
		/** The receiver app's settings (its custom messages' fields). */
		static JSONObject sSettings = new JSONObject();
		private final Handler mHandler;
		private final Listener mListener;
		private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
		private boolean mConnected;

		CastClient(Context context, Looper looper, Listener listener, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
			if (context.getApplicationContext() != sApplicationContext) {
				sApplicationContext = context.getApplicationContext();
				sApplicationId = null;
				sSessionId = null;
				sVolume = 1.0;
				sSettings = new JSONObject();
				RemoteMediaPlayer.endSession();
			}
			mHandler = new Handler(looper);
			mListener = listener;
			mConnectionCallbacks = connectionCallbacks;
		}

		/** Tells the Cast.Listener on the client's looper, as the device's status messages would. */
		void post(final java.util.function.Consumer<Listener> event) {
			mHandler.post(() -> event.accept(mListener));
		}

		/** The served GoogleApiClient calls this from its worker thread; it hears back on its own looper. */
		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			mHandler.post(() -> {
				mConnected = true;
				callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
				mConnectionCallbacks.onConnected(null);
				post(Listener::onVolumeChanged); // the device's first status message tells its volume
			});
		}

		@Override
		public void disconnect() {
			mConnected = false;
		}

		@Override
		public void disconnect(String reason) {
			mConnected = false;
		}

		@Override
		public boolean isConnected() {
			return mConnected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices() {
			return false;
		}

		@Override
		public boolean requiresSignIn() {
			return false;
		}

		@Override
		public boolean requiresAccount() {
			return false;
		}

		@Override
		public boolean providesSignIn() {
			return false;
		}

		@Override
		public int getMinApkVersion() {
			return 0;
		}

		@Override
		public Intent getSignInIntent() {
			return null;
		}

		@Override
		public IBinder getServiceBrokerBinder() {
			return null;
		}

		@Override
		public String getEndpointPackageName() {
			return "com.google.android.gms";
		}

		@Override
		public String getLastDisconnectMessage() {
			return null;
		}

		@Override
		public Set<Scope> getScopesForConnectionlessNonSignIn() {
			return Collections.emptySet();
		}

		@Override
		public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		}

		@Override
		public Feature[] getAvailableFeatures() {
			return new Feature[0];
		}

		@Override
		public Feature[] getRequiredFeatures() {
			return new Feature[0];
		}
	}
}
