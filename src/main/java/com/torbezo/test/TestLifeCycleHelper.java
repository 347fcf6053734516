/*
 * Lets a test thread check assertions that were evaluated on the UI thread, and keeps a stack of
 * the activities a test started so they can be finished newest first. UI-side code records results
 * with pushUIThreadAssertion or calls setUIThreadTestDone. The test thread then calls
 * lookUiThreadAssertions. The flag and the assertion list are guarded by the instance lock; the
 * activity list is not synchronized.
 */
package com.torbezo.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.test.AndroidTestCase;

import com.torbezo.lib.annotation.GuardedBy;
import com.torbezo.lib.annotation.Immutable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestLifeCycleHelper {
    @GuardedBy("this") private final List<UIThreadAssertionSpec> mUIThraedAssertions;
    @GuardedBy("this") private boolean mIsUIThreadFinished = false;
    private final ArrayList<Activity> mActivities = new ArrayList<Activity>();

    public TestLifeCycleHelper() {
        synchronized (this) {
            mUIThraedAssertions = Collections.synchronizedList(new ArrayList<UIThreadAssertionSpec>());
        }
    }

    public synchronized boolean isUIThreadFinished() {
        return mIsUIThreadFinished;
    }

    public synchronized void lookUiThreadAssertions() {
        // Fails at once if nothing marked the UI side done. Afterwards only the flag is reset, so
        // stored assertions are checked again on the next call until clearUIThreadAssertionInfos
        // runs.
        AndroidTestCase.assertTrue("Testing if UI thread test is finished", mIsUIThreadFinished);
        for (UIThreadAssertionSpec sp : mUIThraedAssertions) {
            AndroidTestCase.assertTrue(sp.message, sp.result);
        }

        // initialize environment variables
        mIsUIThreadFinished = false;
    }

    @SuppressWarnings("boxing")
	public void popAllActivities(Instrumentation instrumentation) {
        int size = mActivities.size();
        for (int i = 0 ; i < size ; i++) {
        	popActivity(instrumentation);
        }
    }

    @SuppressWarnings("boxing")
	public void popActivity(Instrumentation instrumentation) {
        // On an empty stack pos is -1, and get throws IndexOutOfBoundsException.
        int pos = mActivities.size() -1;
        final Activity activity = mActivities.get(pos);
	    mActivities.remove(pos);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
        // Waits for the main thread to go idle, then sleeps one second, so finish has run before
        // the next pop or the next test step.
        instrumentation.waitForIdleSync();
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    public void pushActivity(Activity a) {
        mActivities.add(a);
    }

    public synchronized void pushUIThreadAssertion(String msg, boolean result) {
        mIsUIThreadFinished = true;
        mUIThraedAssertions.add(new UIThreadAssertionSpec(msg, result));
    }

    public synchronized void clearUIThreadAssertionInfos() {
        mIsUIThreadFinished = false;
        mUIThraedAssertions.clear();
    }

    public void onSetUp() {
        mActivities.clear();
    }

    public void onTearDown() {
        clearUIThreadAssertionInfos();
    }

    public synchronized void setUIThreadTestDone() {
        mIsUIThreadFinished = true;
    }

    @Immutable
    private static final class UIThreadAssertionSpec {
        final boolean result;
        final String message;

        public UIThreadAssertionSpec(String msg, boolean assertResult) {
            result = assertResult;
            message = msg;
        }
    }
}
