/*
 * A lazily created singleton that sends page views and click events through SPGATracker, with
 * every path prefixed by the SmartPlatform prefix. The prefix and app name are read once when the
 * instance is built, so SmartPlatform must be ready before the first get(). Any exception from
 * building or sending a hit is caught and ignored, so tracking never reaches the caller. The
 * public constants are the page keys that callers pass in.
 */
package com.ralromex.air.internal;

import android.util.Log;

import com.google.android.apps.analytics.SPGATracker;
import com.ralromex.air.core.SmartPlatform;

public class SPGoogleAnalytics
{
	private static SPGoogleAnalytics	instance;
	
	public static SPGoogleAnalytics get() {
		if (instance == null) {
			instance = new SPGoogleAnalytics();
		}

		return instance;
	}
	
	public final static String			SIGNIN				= "signin";
	public final static String			HOME				= "home";
	public final static String			ADULT				= "adult";
	public final static String			OPTION				= "option";
	public final static String			SETTING				= "setting";
	public final static String			FRIENDS				= "friends";
	public final static String			MYINFO				= "myinfo";
	private final static String			CLICK				= "androidphone";
	public final static String			USERINFO			= "userinfo";
	public final static String			RECOMMEND			= "recommend";
	public final static String			VIEWERLIST			= "viewerlist";
	public final static String			VIDEODETAIL			= "videodetail";
	public final static String			APPDETAIL			= "appdetail";
	public final static String			PLAYER				= "player";
	public final static String			ERROR				= "error";
	public final static String			EPISODELIST			= "episodelist";
	
	/**
	 * Gates the sending of page views and events. Nothing in this class ever changes it from true.
	 */
	private boolean						checkTest			= true;

	private SPGATracker					tracker				= SPGATracker.getInstance();

	private String						prefix				= SmartPlatform.get().getPrefix();
	private String						appName				= SmartPlatform.get().getAppName();

	// Singleton
	private SPGoogleAnalytics() {}
	
	public void trackingView(String key, String value)
	{
		// Example: key "home" with a null value gives "<prefix>/home", and with value "x" it gives
		// "<prefix>/home/x".
		String sendMessage = null;
		try
		{
			if (value == null)
			{
				sendMessage = prefix + "/" + key;
			}
			else
			{
				sendMessage = prefix + "/" + key + "/" + value;
			}
			if (checkTest)
			{
				tracker.trackPageView(sendMessage);
				
			}
			// dispatch runs even when checkTest is false, pushing out any hits already queued in
			// the tracker.
			tracker.dispatch();

			Log.d("LogTag", sendMessage);
		}
		catch (Exception e)
		{

		}
	}

	public void trackingEvent(String catgory, String action)
	{
		try
		{
			if (checkTest)
			{
				// The app name is the category and the fixed CLICK string is the action. The
				// prefixed path is the label, with value 1.
				tracker.trackEvent(appName, CLICK, prefix + "/" + catgory + "/" + action, 1);

			}
			else if (!checkTest)
			{
			}
		}
		catch (Exception e)
		{

		}
	}
}
