/*
 * Loads the recommended-video page into the given WebView through a new TvingAirWebView.
 */
package com.ralromex.air.viewer;

import android.app.Activity;
import android.webkit.WebView;

import com.ralromex.air.common.Constant;

public class VODViewer {

	public void loadVOD(Activity context, WebView wv) {
		TvingAirWebView tawv = new TvingAirWebView();
		tawv.loadUrl(Constant.getRecommVodPage(), context, wv);
	}
}
