// Stand-in (host side) for the device's TabActivity: Robolectric's own shadow gives getTabHost() a new, empty
// TabHost of its own instead of the one in the activity's layout, so tab indicators have no layout and intent tabs
// show nothing. This empty shadow lets the framework's TabActivity run as on a device: getTabHost() gives the
// layout's TabHost, set up with the activity's LocalActivityManager.
package com.tortetro.zimly.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class ShadowDeviceTabActivity extends ShadowActivity {
}
