/*
 * Registers the device for push messages with Google Cloud Messaging and reports the registration
 * id to a push server. register first checks for Google Play services. It then reuses the id
 * cached in private preferences if that id was saved under the current app version code, and
 * otherwise asks GCM for a new one. Either way the network work runs on a new thread. A fresh id
 * is saved together with the version code before it is posted, so later calls only resend it. When
 * Play services are missing but the user can fix that, a notification links to the fix.
 */
package com.tortetro.zimly.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbezo.zimly.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class GcmConnector {
	private final static String TAG = "GcmIntentService";

	private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final String SERVER_URL = "https://push.example/app/push/device/add";
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private static final String PROPERTY_REG_ID = "PROPERTY_REG_ID";
	/**
	 * Saved next to the id; a different version code makes the cached id count as absent.
	 */
	private static final String PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";

	private Context context;
	private SharedPreferences prefs;
	
	private String regid;
	private int appVersionCode;
	
	
	public GcmConnector(Context context) {
		this.context = context;
		
		prefs = context.getSharedPreferences(getClass().getSimpleName(),
                Context.MODE_PRIVATE);
		
		// Read once here, so the comparison in getRegistrationId and the value saved by
		// storeRegistrationId use the same code for this object's lifetime.
		appVersionCode = getAppVersion();
	}
	
	private int getAppVersion() {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}	
	
	/**
	 * When Play services are unavailable, nothing is sent. A valid cached id is resent on every
	 * call.
	 */
	public void register() {
		if (checkPlayServices()){
			
			regid = getRegistrationId();
			
			if(regid == null)
			{
				registerInBackground();
			}
			else
			{
				sendRegIdInBackground(regid);
			}
		}
	}
	
	// Registers only on the first run of this runnable
	private Runnable registerer = new Runnable() {
		// Doubles as the first-run flag: it is set on the first run and never cleared. Later runs
		// of this shared runnable do nothing, even after an IOException.
		private GoogleCloudMessaging gcm;
		@Override
		public void run() {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(context);
			 
				// A local variable, so the regid field stays null after a fresh registration.
				String regid;
				try {
					regid = gcm.register(SENDER_ID);
					// Stored before sending, so a failed send still leaves the id cached, and the
					// next register call resends it.
					storeRegistrationId(regid);
					sendRegId(regid);
				} catch (IOException e) {

				}
			}
		}
	};
	
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    // Any result other than SUCCESS returns false. A notification is shown only for errors the
	    // user can resolve, and only when Play services supplies an intent for the fix.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	
		        PendingIntent notificationIntent = GooglePlayServicesUtil.getErrorPendingIntent(resultCode, context, PLAY_SERVICES_RESOLUTION_REQUEST);
		        String message = GooglePlayServicesUtil.getErrorString(resultCode);

		        if(notificationIntent != null)
		        	sendNotification(context, notificationIntent, message);
	        }
	        return false;
	    }
	    return true;
	}	
	
    private void sendNotification(Context context, PendingIntent contentIntent, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle("Google Play services error")
        .setContentText(msg)
        .setAutoCancel(true)
        .setContentIntent(contentIntent);

        // A fixed notification id makes a repeated error replace the earlier notification instead
        // of adding another.
        mNotificationManager.notify(R.id.notification_id_playservice, mBuilder.build());
    }	

	private String getRegistrationId() {
	    String registrationId = prefs.getString(PROPERTY_REG_ID, null);
	    if (registrationId == null) {
	        return null;
	    }
	    // Integer.MIN_VALUE as the default makes an id with no saved version fail the match.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    if (registeredVersion != appVersionCode) {
	        return null;
	    }

	    return registrationId;
	}
	
	private void storeRegistrationId(String regId) {
	    final SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersionCode);
	    // commit writes synchronously; it is reached only from the registerer thread.
	    editor.commit();
	}
	
	private void sendRegId(String regId) {
		HttpParams httpParameters = new BasicHttpParams();
		// Only the connection timeout is set here: 60*1000 ms, which is 60 s.
		int timeoutSocket 		= 60*1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient 	= new DefaultHttpClient(httpParameters);
		HttpPost httppost 		= new HttpPost(SERVER_URL);

		List<NameValuePair> entityList	= new ArrayList<NameValuePair>();
		entityList.add(new BasicNameValuePair("deviceType", "3"));
		entityList.add(new BasicNameValuePair("deviceToken", regId));
		// The language code of the default locale, such as "en".
		entityList.add(new BasicNameValuePair("locale", Locale.getDefault().getLanguage()));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(entityList, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
		}
		
		try {
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity 		= response.getEntity();
			// Consuming the body lets the client release the connection.
			entity.consumeContent();
			
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Each call starts its own thread, so the HTTP post never runs on the caller's thread.
	 */
	private void sendRegIdInBackground(final String regId) {
		Runnable sender = new Runnable() {
			@Override
			public void run() {
				sendRegId(regId);
			}
		};
		
		new Thread(sender).start();
		
	}
	
	private void registerInBackground() {
		
		new Thread(registerer).start();
		
	}
}
