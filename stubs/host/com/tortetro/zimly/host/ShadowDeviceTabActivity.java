// Stand-in (host side) for the device's TabActivity: Robolectric's own shadow answers getTabHost() with a new,
// empty TabHost of its own. This shadow lets the framework's TabActivity run as on a device: its TabHost is the
// one its layout holds (android:id/tabhost), set up when the content is set.
package com.tortetro.zimly.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class ShadowDeviceTabActivity extends ShadowActivityGroup {
}
