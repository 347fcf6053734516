// Stand-in (host side) for the device's service manager: under Robolectric, startService and
// bindService only record the intent. This shadow of ContextImpl runs the app's own services declared
// in the manifest, as the device does: it creates one instance per service on the first start or bind,
// delivers each started intent to onStartCommand and each binding's onBind binder to the
// ServiceConnection, and destroys the service once it is neither started nor bound. Everything is
// delivered on the main looper, as on the device. Other intents go to Robolectric's own handling.
package com.tortetro.zimly.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {
	/** The running services of sApplication; touched on the main thread only. */
	private static final Map<ComponentName, Record> sRunning = new HashMap<>();
	private static Application sApplication;
	/** Bindings asked for and not yet delivered; an unbind drops them, as the device forgets them. */
	private static final Map<ServiceConnection, Set<Runnable>> sPendingBinds = new HashMap<>();

	private static class Record {
		ServiceController<? extends Service> controller;
		final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
		final Set<ServiceConnection> connections = new HashSet<>();
		boolean started;
		/** Its last onStartCommand asked to be started again should the process end (START_STICKY). */
		boolean sticky;
		int lastStartId;
	}

	@Implementation
	protected ComponentName startService(final Intent intent) {
		final ComponentName component = resolve(intent);
		if (component == null) {
			return super.startService(intent);
		}
		final Intent sent = new Intent(intent);
		post(new Runnable() {
			@Override
			public void run() {
				Record record = running(component);
				record.started = true;
				record.sticky = record.controller.get().onStartCommand(sent, 0, ++record.lastStartId) == Service.START_STICKY;
			}
		});
		return component;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		final ComponentName component = resolve(intent);
		if (component == null) {
			return super.stopService(intent);
		}
		post(new Runnable() {
			@Override
			public void run() {
				Record record = sRunning.get(component);
				if (record != null) {
					record.started = false;
					destroyIfUnused(component, record);
				}
			}
		});
		// True even when no such service was running, where the device's stopService answers
		// false.
		return true;
	}

	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		final ComponentName component = resolve(intent);
		if (component == null) {
			return super.bindService(intent, connection, flags);
		}
		if (!sPendingBinds.containsKey(connection)) {
			sPendingBinds.put(connection, new HashSet<Runnable>());
		}
		// The flags are ignored: on the device a bind without BIND_AUTO_CREATE does not create a
		// service that is not running, but here every bind creates it.
		Runnable bind = new Runnable() {
			@Override
			public void run() {
				Set<Runnable> pending = sPendingBinds.get(connection);
				if (pending == null || !pending.remove(this)) {
					return;
				}
				Record record = running(component);
				record.connections.add(connection);
				Intent.FilterComparison key = new Intent.FilterComparison(intent);
				if (!record.binders.containsKey(key)) {
					record.binders.put(key, record.controller.get().onBind(intent));
				}
				connection.onServiceConnected(component, record.binders.get(key));
			}
		};
		sPendingBinds.get(connection).add(bind);
		post(bind);
		return true;
	}

	@Implementation
	protected void unbindService(final ServiceConnection connection) {
		sPendingBinds.remove(connection);
		post(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<ComponentName, Record> entry : new HashMap<>(sRunning).entrySet()) {
					if (entry.getValue().connections.remove(connection)) {
						destroyIfUnused(entry.getKey(), entry.getValue());
					}
				}
			}
		});
	}

	/** The service stopped itself: it is no longer started, and ends once no client is bound. */
	static void stopSelf(final Service service) {
		post(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<ComponentName, Record> entry : new HashMap<>(sRunning).entrySet()) {
					if (entry.getValue().controller.get() == service) {
						entry.getValue().started = false;
						destroyIfUnused(entry.getKey(), entry.getValue());
					}
				}
			}
		});
	}

	/** The app's process ends: each running service is destroyed. Call on the main thread. */
	public static void endProcess() {
		for (Record record : new ArrayList<>(sRunning.values())) {
			record.controller.destroy();
		}
		sRunning.clear();
	}

	/**
	 * The system ends the app's process (short of memory, say): its services hear nothing of it. Gives those that
	 * were started and asked to be started again (START_STICKY). Call on the main thread.
	 */
	static List<ComponentName> killProcess() {
		List<ComponentName> sticky = new ArrayList<>();
		for (Map.Entry<ComponentName, Record> entry : sRunning.entrySet()) {
			if (entry.getValue().started && entry.getValue().sticky) {
				sticky.add(entry.getKey());
			}
		}
		sRunning.clear();
		sPendingBinds.clear();
		return sticky;
	}

	/** The system starts the service again in the app's new process, with no intent. */
	static void restart(final ComponentName component) {
		post(new Runnable() {
			@Override
			public void run() {
				Record record = running(component);
				record.started = true;
				record.sticky = record.controller.get().onStartCommand(null, 0, ++record.lastStartId) == Service.START_STICKY;
			}
		});
	}

	/** The running service of the component, created (attached, onCreate) when it is not running. */
	private static Record running(ComponentName component) {
		Record record = sRunning.get(component);
		if (record == null) {
			record = new Record();
			try {
				Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
				record.controller = Robolectric.buildService(serviceClass, new Intent().setComponent(component));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("service declared but not built: " + component, e);
			}
			sRunning.put(component, record);
			// Only onCreate, as on the device: the controller's create() would also run the messages queued
			// after it, ahead of the bindings that wait for this service.
			record.controller.get().onCreate();
		}
		return record;
	}

	private static void destroyIfUnused(ComponentName component, Record record) {
		if (!record.started && record.connections.isEmpty()) {
			sRunning.remove(component);
			// onUnbind comes only here, as the service is destroyed, and onRebind never comes. The
			// device calls onUnbind once every client of that intent has unbound, even while the
			// service stays started.
			for (Intent.FilterComparison bound : record.binders.keySet()) {
				record.controller.get().onUnbind(bound.getIntent());
			}
			record.controller.destroy();
		}
	}

	/** The app's own service that the intent names, or null for any other intent. */
	private static ComponentName resolve(Intent intent) {
		Application application = RuntimeEnvironment.getApplication();
		ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
		if (info == null || info.serviceInfo == null
				|| !application.getPackageName().equals(info.serviceInfo.packageName)) {
			return null;
		}
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private static void post(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A new test's application starts with no service running.
				if (sApplication != RuntimeEnvironment.getApplication()) {
					sRunning.clear();
					sApplication = RuntimeEnvironment.getApplication();
				}
				runnable.run();
			}
		});
	}
}
