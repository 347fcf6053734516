/*
 * Watches activity lifecycles and broadcasts inside the app whenever the home activity is created
 * or destroyed. Creation sends false and destruction sends true in the IS_APP_BACKGROUND extra of
 * a NOTIFY_BACKGROUND intent. All other callbacks are ignored.
 */
package com.tortetro.zimly;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tortetro.zimly.ui.HomeActivity;

@TargetApi(14)
public class BackgroundDetector implements Application.ActivityLifecycleCallbacks {
  public static final String className = BackgroundDetector.class.getName();
  public static final String NOTIFY_BACKGROUND = BackgroundDetector.className + ".NOTIFY_BACKGROUND";
  public static final String IS_APP_BACKGROUND = BackgroundDetector.className + ".EXTRA_IS_APP_BACKGROUND";
  private Context mContext;
  private LocalBroadcastManager mLocalBroadcaster;

  public BackgroundDetector(Context context) {
    mContext = context;
    // The local broadcaster delivers only to receivers registered within this process.
    mLocalBroadcaster = LocalBroadcastManager.getInstance(mContext);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    String className = activity.getClass().getSimpleName();

    // Activities are matched by simple class name, so a subclass of HomeActivity with a different
    // name is not detected.
    if (className.equals(HomeActivity.class.getSimpleName())) {
      notifyBackground(true);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    String className = activity.getClass().getSimpleName();

    if (className.equals(HomeActivity.class.getSimpleName())) {
      notifyBackground(false);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  private void notifyBackground(boolean isAppBackground) {
    // Receivers must register with LocalBroadcastManager for this action and read the boolean
    // extra; a global registration will not see it.
    Intent intent = new Intent(NOTIFY_BACKGROUND);
    intent.putExtra(IS_APP_BACKGROUND, isAppBackground);
    mLocalBroadcaster.sendBroadcast(intent);
  }
}
