// Stand-in for jp.grandtool.tracking.android.GrandConnector, an install-tracking SDK (not served by any registry
// here): accepts the call, sends nothing.
package jp.grandtool.tracking.android;

import android.content.Context;

public class GrandConnector {
	public static void track(Context context) {
	}
}
