// Stand-in for com.nbpcorp.mobilead.sdk.MobileAdView of the nbpcorp mobile ad SDK (not served by any registry here):
// a plain empty view that fetches and shows no ad.
package com.nbpcorp.mobilead.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobileAdView extends View {
	public MobileAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(MobileAdListener listener) {
	}

	public void start() {
	}

	public void destroy() {
	}
}
