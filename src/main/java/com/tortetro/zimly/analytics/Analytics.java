/*
 * Static wrapper around a single EasyTracker that sends events, screen views and custom
 * dimensions. initialize must run first, because every send method reads the shared instance
 * without a null check. Repeat calls to initialize keep the first tracker.
 */
package com.tortetro.zimly.analytics;

import android.content.Context;
import android.util.SparseArray;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;

public class Analytics {

  private EasyTracker mTracker;
  private HashMap<String, Long> mStartTimeMap = new HashMap<String, Long>();

  private static Analytics sSelf;

  private Analytics(EasyTracker tracker) {
    mTracker = tracker;
  }

  public static void initialize(Context ctx) {
    if (sSelf == null) {
      sSelf = new Analytics(EasyTracker.getInstance(ctx));
    }
  }

  // usage : UI Action Event - Category, Action, Label, Value
  public static void sendEvent(Category category, Action action, String label, long value) {
	  // The enum toString methods supply the analytics labels, so the category and action arrive
	  // as their label strings.
	  MapBuilder builder = MapBuilder.createEvent(category.toString(), action.toString(), label, value);

	  sSelf.mTracker.send(builder.build());
  }

  public static void sendPageView(Screen screenName) {
    // Setting the screen name on the tracker also tags later hits until the name is changed.
    sSelf.mTracker.set("&cd", screenName.toString());
    sSelf.mTracker.send(MapBuilder.createAppView().build());
  }

  public static void sendCustomDimension(SparseArray<String> customDimensions) {
    MapBuilder builder = MapBuilder.createAppView();

    int count = customDimensions.size();
    // SparseArray keys are the dimension indexes, so a map of {1: "x"} sets custom dimension 1 to
    // "x" on one app-view hit.
    for (int i = 0; i < count; i++) {
      int index = customDimensions.keyAt(i);
      String value = customDimensions.get(index);
      builder.set(Fields.customDimension(index), value);
    }
    sSelf.mTracker.send(builder.build());
  }
}
