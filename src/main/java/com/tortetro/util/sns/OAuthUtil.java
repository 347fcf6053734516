/*
 * Maps an integer service code, where 0 is Facebook, 1 Twitter, 2 Nate, 3 me2day and 4 Yozm,
 * either to a share dialog, recording an analytics event, or to that service's picture URI. Codes
 * outside 0–4 produce null.
 */
package com.tortetro.util.sns;

import android.app.Dialog;
import android.content.Context;

import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.dialog.SPShareFBDialog;
import com.ralromex.air.internal.dialog.SPShareMDDialog;
import com.ralromex.air.internal.dialog.SPShareNTDialog;
import com.ralromex.air.internal.dialog.SPShareTWDialog;
import com.ralromex.air.internal.dialog.SPShareYZDialog;

public class OAuthUtil {

	/**
	 * The analytics event is sent before the dialog is built, and no event is sent for an unknown
	 * type.
	 */
	public static Dialog getDialaog(int type, Context context, String id) {
		Dialog d = null;

		SPGoogleAnalytics gGoogleAnalytics = SPGoogleAnalytics.get();


		switch(type) {
		case 0:
			gGoogleAnalytics.trackingEvent("player", "sharefacebook");
			d = new SPShareFBDialog(context, id);
			break;
		case 1:
			gGoogleAnalytics.trackingEvent("player", "sharetwitter");
			d = new SPShareTWDialog(context, id);
			break;
		case 2:
			gGoogleAnalytics.trackingEvent("player", "sharenate");
			d = new SPShareNTDialog(context, id);
			break;
		case 3:
			gGoogleAnalytics.trackingEvent("player", "shareme2day");
			d = new SPShareMDDialog(context, id);
			break;
		case 4:
			gGoogleAnalytics.trackingEvent("player", "sharedyozm");
			d = new SPShareYZDialog(context, id);
			break;
		}

		return d;
	}

	/**
	 * For code 3 the uid is ignored, because Me2dayOAuth returns its shared, last-fetched picture
	 * URI.
	 */
	public static String getUserPictureURI(int snsType, String uid){
		String uri = null;

		switch(snsType) {
		case 0:
			uri = FacebookOAuth.getUserPictureURI(uid);
			break;
		case 1:
			uri = TwitterOAuth.getUserPictureURI(uid);
			break;
		case 2:
			uri = NateOAuth.getUserPictureURI(uid);
			break;
		case 3:
			uri = Me2dayOAuth.getUserPictureURI(uid);
			break;
		case 4:
			uri = YozmOAuth.getUserPictureURI(uid);
			break;
		}

		return uri;
	}
}
