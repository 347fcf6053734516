// Stand-in for android.support.v7.media.MediaRouter of the mediarouter-v7 support library (not served by any
// registry here). A plain router with two routes: the default route (this device) and one cast route whose extras
// carry the stand-in cast receiver on this machine (CastDevice). The cast route is discovered, as a device on the
// LAN answers a scan, shortly after the first callback is added with a selector. Selecting a route unselects the
// previous one; the callbacks hear of the routes that match their selector, on the main looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
	private static final long DISCOVERY_DELAY_MS = 1000;
	private static MediaRouter sInstance;

	private final Context mContext;
	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
	private final List<RouteInfo> mRoutes = new ArrayList<>();
	private final RouteInfo mDefaultRoute;
	private final RouteInfo mCastRoute;
	private RouteInfo mSelectedRoute;
	private boolean mDiscovering;

	private MediaRouter(Context context) {
		mContext = context;
		mDefaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", "android.media.intent.category.LIVE_AUDIO", null);
		Bundle extras = new Bundle();
		new CastDevice("Cast device on this machine").putInBundle(extras);
		mCastRoute = new RouteInfo(this, "cast:this-machine", "Cast device on this machine", CastMediaControlIntent.CATEGORY_CAST, extras);
		mRoutes.add(mDefaultRoute);
		mSelectedRoute = mDefaultRoute;
	}

	/** One router per application, as the real one is per process. */
	public static MediaRouter getInstance(Context context) {
		// Callable from any thread here; the support library throws IllegalStateException off the
		// main thread.
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new MediaRouter(context.getApplicationContext());
		}
		return sInstance;
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		mCallbacks.put(callback, selector);
		// Flags are ignored here; in the support library CALLBACK_FLAG_PERFORM_ACTIVE_SCAN asks
		// providers for an active scan.
		if (!mDiscovering) {
			mDiscovering = true;
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				mRoutes.add(mCastRoute);
				dispatch(mCastRoute, cb -> cb.onRouteAdded(this, mCastRoute));
			}, DISCOVERY_DELAY_MS);
		}
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	public List<RouteInfo> getRoutes() {
		return new ArrayList<>(mRoutes);
	}

	public RouteInfo getDefaultRoute() {
		return mDefaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return mSelectedRoute;
	}

	public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
		for (RouteInfo route : mRoutes) {
			if (!route.isDefault() && route.matchesSelector(selector)) {
				return true;
			}
		}
		return false;
	}

	public void selectRoute(RouteInfo route) {
		final RouteInfo previous = mSelectedRoute;
		if (route == previous) {
			return;
		}
		mSelectedRoute = route;
		dispatch(previous, cb -> cb.onRouteUnselected(this, previous));
		dispatch(route, cb -> cb.onRouteSelected(this, route));
	}

	/** The system route's remote control client: the stand-in has no system route to hand it to. */
	public void addRemoteControlClient(Object remoteControlClient) {
	}

	public void removeRemoteControlClient(Object remoteControlClient) {
	}

	private void dispatch(final RouteInfo route, final java.util.function.Consumer<Callback> event) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(mCallbacks.entrySet())) {
				if (route.matchesSelector(entry.getValue())) {
					event.accept(entry.getKey());
				}
			}
		});
	}

	public static class RouteInfo {
		private final MediaRouter mRouter;
		private final String mId;
		private final String mName;
		private final String mCategory;
		private final Bundle mExtras;

		RouteInfo(MediaRouter router, String id, String name, String category, Bundle extras) {
			mRouter = router;
			mId = id;
			mName = name;
			mCategory = category;
			mExtras = extras;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public boolean isDefault() {
			return this == mRouter.mDefaultRoute;
		}

		public void select() {
			mRouter.selectRoute(this);
		}

		/** A route answers the control categories that start with its own category. */
		public boolean matchesSelector(MediaRouteSelector selector) {
			// Prefix matching is this stub's own; the support library matches the categories
			// against the route's control filters.
			for (String category : selector.mControlCategories) {
				if (category.startsWith(mCategory)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return "RouteInfo{ id=" + mId + ", name=" + mName + " }";
		}
	}

	public abstract static class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}
	}
}
