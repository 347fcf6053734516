// Stand-in for com.nbpcorp.mobilead.sdk.MobileAdListener of the nbpcorp mobile ad SDK (not served by any registry here).
package com.nbpcorp.mobilead.sdk;

public interface MobileAdListener {
	void onReceive(int refresh);
}
