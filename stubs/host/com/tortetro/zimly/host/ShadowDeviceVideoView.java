// Stand-in (host side) for the device's VideoView: Robolectric's own shadow only records the path it is
// given and never plays it. This shadow lets the framework's VideoView run as on a device, on the host's
// media player (Robolectric's MediaPlayer, which accepts the media folder's files): its surface is
// created when the view is attached to the window, as the device's compositor does.
package com.tortetro.zimly.host;

import android.view.SurfaceHolder;
import android.widget.VideoView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class ShadowDeviceVideoView extends ShadowSurfaceView {
	@Override
	@Implementation
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}
}
