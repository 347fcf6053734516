// Stand-in (host side) for the device's service manager's part in Service.stopSelf(): under Robolectric
// a service that stops itself only records it. Here it is no longer started, and it is destroyed once no
// client is bound to it, as on the device (ShadowServiceHost keeps the running services).
package com.tortetro.zimly.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowSelfStoppingService extends ShadowService {
	@RealObject
	private Service mService;

	@Implementation
	@Override
	protected void stopSelf() {
		super.stopSelf();
		ShadowServiceHost.stopSelf(mService);
	}
}
