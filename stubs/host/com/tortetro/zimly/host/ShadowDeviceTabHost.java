// Stand-in (host side) for the device's TabHost: Robolectric's own shadow adds each tab indicator to the TabHost
// itself, where the indicators cover the page. This empty shadow, with its TabSpec's, lets the framework's
// TabHost run as on a device: the indicators go to the TabWidget and intent tabs reach the LocalActivityManager.
package com.tortetro.zimly.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowDeviceTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
