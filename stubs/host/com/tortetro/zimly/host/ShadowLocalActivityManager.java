// Stand-in (host side) for the device's embedding of activities: under Robolectric,
// LocalActivityManager.startActivity fails inside ActivityThread.startActivityNow. This shadow of
// android.app.LocalActivityManager does its part as the device does: it builds the child activity with
// Robolectric.buildActivity, gives it the parent activity (getParent()), creates and starts it, returns
// its window for the parent to show, and drives it with the parent's lifecycle (dispatchResume, Pause,
// Stop, Destroy). In single mode only the current child is resumed. TabHost intent tabs and
// ActivityGroup reach it through the same methods.
package com.tortetro.zimly.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

	@RealObject
	private LocalActivityManager mReal;
	/** The state the parent dispatched, which each child follows. */
	private int mState;
	private final Map<String, Child> mChildren = new LinkedHashMap<>();
	private Child mCurrent;

	private static class Child {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int state;
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		// The saved state is ignored; the framework's manager restores the children's states from
		// it.
		mState = CREATED;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Child child = mChildren.get(id);
		// Flags are ignored: an equal intent always keeps the child as it is, where the framework
		// gives it onNewIntent under FLAG_ACTIVITY_SINGLE_TOP and recreates it under
		// FLAG_ACTIVITY_CLEAR_TOP.
		if (child != null && !child.intent.filterEquals(intent)) {
			destroy(child);
			child = null;
		}
		if (child == null) {
			child = new Child();
			child.intent = intent;
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				child.controller = Robolectric.buildActivity(type, intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(child.controller.get()).setParent((Activity) ReflectionHelpers.getField(mReal, "mParent"));
			child.controller.create().start().postCreate(null);
			child.state = STARTED;
			mChildren.put(id, child);
		}
		if ((Boolean) ReflectionHelpers.getField(mReal, "mSingleMode") && mCurrent != null && mCurrent != child) {
			moveTo(mCurrent, Math.min(mState, STARTED));
		}
		mCurrent = child;
		moveTo(child, mState == CREATED ? STARTED : mState);
		return child.controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		Child child = mChildren.get(id);
		return child == null ? null : child.controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrent == null ? null : mCurrent.controller.get();
	}

	@Implementation
	protected void dispatchResume() {
		mState = RESUMED;
		for (Child child : mChildren.values()) {
			if (child == mCurrent || !(Boolean) ReflectionHelpers.getField(mReal, "mSingleMode")) {
				moveTo(child, RESUMED);
			}
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		mState = STARTED;
		for (Child child : mChildren.values()) {
			moveTo(child, Math.min(child.state, STARTED));
		}
	}

	@Implementation
	protected void dispatchStop() {
		mState = CREATED;
		for (Child child : mChildren.values()) {
			moveTo(child, CREATED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		removeAllActivities();
	}

	@Implementation
	protected void removeAllActivities() {
		for (Child child : new ArrayList<>(mChildren.values())) {
			destroy(child);
		}
		mChildren.clear();
		mCurrent = null;
	}

	private static void moveTo(Child child, int state) {
		ActivityController<? extends Activity> c = child.controller;
		if (child.state == CREATED && state > CREATED) {
			c.restart();
		}
		if (child.state < RESUMED && state == RESUMED) {
			c.resume().postResume();
		}
		if (child.state == RESUMED && state < RESUMED) {
			c.pause();
		}
		if (child.state > CREATED && state == CREATED) {
			c.stop();
		}
		child.state = state;
	}

	private void destroy(Child child) {
		moveTo(child, CREATED);
		child.controller.destroy();
		mChildren.values().remove(child);
		if (mCurrent == child) {
			mCurrent = null;
		}
	}
}
