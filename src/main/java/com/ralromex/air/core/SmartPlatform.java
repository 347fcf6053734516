/*
 * Holds the SDK's process-wide state in one eager singleton. start stores the host's application
 * context, settings and content key, and later calls read them back or derive values from the
 * context. Until start runs, settings is an empty SPSettings, so every has*Login call returns
 * false. The context-based getters return null, "" or false instead of touching the context,
 * except getDeviceUid, which needs start to have run. Screen launches build explicit intents and
 * add FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity.
 */
package com.ralromex.air.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.ralromex.air.activity.SPHomeActivity;
import com.ralromex.air.activity.SPPlayerActivity;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPLoginManager;

import java.util.HashMap;

/**
 * The SP SDK's facade. The host app calls {@link #start} once with its context, its settings and its user's
 * content key; the SDK's screens then reach everything through {@link #get()}.
 */
public class SmartPlatform {
	private static final SmartPlatform instance = new SmartPlatform();

	private Context context;
	/**
	 * An empty settings object lets getSettings and the has*Login checks work before start, each
	 * reporting no service.
	 */
	private SPSettings settings = new SPSettings("", new HashMap<String, String[]>());
	private String contentKey;
	private String token;

	private SmartPlatform() {
	}

	public static SmartPlatform get() {
		return instance;
	}

	public void start(Context context, SPSettings settings, String contentKey) {
		// Keeps the application context rather than the caller's, so this process-wide singleton
		// does not hold on to a passed Activity.
		this.context = context.getApplicationContext();
		this.settings = settings;
		this.contentKey = contentKey;
	}

	public SPSettings getSettings() {
		return settings;
	}

	public SPUser getLoginInfo() {
		// Returns null before start, since SPLoginManager needs a context.
		return context == null ? null : SPLoginManager.get(context).getCurrentUser();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getContentKey() {
		return contentKey;
	}

	/** Opens the SP home on the tab that target names (SPHomeActivity.TARGET_*). */
	public void startTvingAir(Context ctx, int target) {
		Intent intent = new Intent(ctx, SPHomeActivity.class);
		intent.putExtra(SPHomeActivity.EXTRA_TARGET, target);
		// CLEAR_TOP with SINGLE_TOP reuses a home screen already in the task and hands it the new
		// target, instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	public void startPlayer(Context ctx, String videoId) {
		Intent intent = new Intent(ctx, SPPlayerActivity.class);
		intent.putExtra(SPPlayerActivity.EXTRA_VIDEO_ID, videoId);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	public boolean hasFacebookLogin() {
		return settings.hasSNS("FB");
	}

	public boolean hasTwitterLogin() {
		return settings.hasSNS("TW");
	}

	public boolean hasNateLogin() {
		return settings.hasSNS("NT");
	}

	public boolean hasMe2dayLogin() {
		return settings.hasSNS("MD");
	}

	public boolean hasYozmLogin() {
		return settings.hasSNS("YZ");
	}

	/** Analytics page path prefix: the host app's package. */
	public String getPrefix() {
		return context == null ? "" : "/" + context.getPackageName();
	}

	/** Analytics event category: the host app's label. */
	public String getAppName() {
		return context == null ? "" : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public Context getApplicationContext() {
		return context;
	}

	public String getDeviceUid() {
		// Unlike the other context getters this one has no null check, so it needs start to have
		// run first.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public boolean isDebug() {
		// True when the host app is built debuggable; false before start.
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
