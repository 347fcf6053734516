// Stand-in for com.google.android.gms.cast.CastDevice of Google Play services cast (not served by any registry here).
// The one device is the stand-in cast receiver on this machine; the media router's cast route carries it in its extras.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

public class CastDevice implements Serializable {
	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
	private final String mFriendlyName;

	/** Stand-in only: the real device objects come from Play services' route discovery. */
	public CastDevice(String friendlyName) {
		mFriendlyName = friendlyName;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		// Stored as Serializable here; the real CastDevice is a Parcelable.
		return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
	}

	public void putInBundle(Bundle bundle) {
		bundle.putSerializable(EXTRA_CAST_DEVICE, this);
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	@Override
	public String toString() {
		return "\"" + mFriendlyName + "\"";
	}
}
