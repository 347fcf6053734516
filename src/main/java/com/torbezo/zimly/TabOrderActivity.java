/*
 * Shows the seven library browsing tabs in a reorderable list and stores their order in default
 * shared preferences as semicolon-separated tab ids under KEY_TAB_ORDER. onCreate reads the saved
 * order, or the default 0 to 6 if none is saved. It maps each id to its localized name through the
 * parallel valueIds table, writes the order back and binds the names to a StringArrayAdapter on a
 * TabOrderListView. The adapter's selected and hover positions drive row highlighting, and
 * changeTabValue rewrites the stored id order after a move, also updating the app's PrefsManager
 * cache.
 */
package com.torbezo.zimly;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class TabOrderActivity extends ZimlyActivity {
	private static final String TAG = "TabOrderActivity";
	public static final String TAB_ORDER = "tab_order_value";
	public static final String KEY_TAB_ORDER = TabOrderActivity.class.getName()
			+ ".KEY_TAB_ORDER";
	/**
	 * Each id is an index into valueIds and defaultTabValues, so every id must parse to 0 through
	 * 6; this array's order is the default tab order.
	 */
	private String[] tabIds = { "0", "1", "2", "3", "4", "5", "6" };
	private int valueIds[] = { R.string.prefs_browsing_tabs_name_songs,
			R.string.prefs_browsing_tabs_name_albums,
			R.string.prefs_browsing_tabs_name_artists,
			R.string.prefs_browsing_tabs_name_genres,
			R.string.prefs_browsing_tabs_name_playlists,
			R.string.prefs_browsing_tabs_name_folders,
			R.string.prefs_browsing_tabs_name_sns };
	private String[] defaultTabValues;

	private StringArrayAdapter adapter = null;
	private TabOrderListView list;
	boolean isCheck = false;
	/**
	 * Alpha 0 makes the selected row fully transparent, while hovered rows get a half-opaque
	 * orange.
	 */
	private static final int SELECTED_BG_COLOR = Color.argb(0, 0, 0, 0);
	private static final int HOVER_BG_COLOR = Color.argb(128, 255, 102, 0);

	private ArrayList<String> array;
	/**
	 * Set in onCreate and returned by getInstance, so it refers to the most recently created
	 * instance.
	 */
	private static TabOrderActivity self;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_order);
		self = this;
		defaultTabValues = new String[valueIds.length];
		for (int i = 0; i < valueIds.length; ++i) {
			defaultTabValues[i] = getString(valueIds[i]);
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TabOrderActivity.this);
		SharedPreferences.Editor editor = pref.edit();

		array = new ArrayList<String>();

		// get saved values
		String prefValue = "";
		// A saved order replaces the default ids; no saved value leaves the defaults in place.
		String prefTabKey = pref.getString(KEY_TAB_ORDER, null);
		if (prefTabKey != null) {
			tabIds = prefTabKey.split(";");
		}

		// Rebuilds the stored string with a separator after the first six ids only, so the default
		// ids give "0;1;2;3;4;5;6".
		for (int i = 0; i < tabIds.length; ++i) {
			if (i < 6)
				prefValue += tabIds[i] + ";";
			else
				prefValue += tabIds[i];
			// Integer.parseInt throws on a non-numeric id, and an id outside 0 to 6 overruns
			// defaultTabValues.
			array.add(defaultTabValues[Integer.parseInt(tabIds[i])]);
			ZimlyLog.d(TAG, "array[" + i + "]: " + array.get(i));
		}
		editor.putString(KEY_TAB_ORDER, prefValue);
		editor.commit();

		adapter = new StringArrayAdapter(this, array);
		list = (TabOrderListView) findViewById(R.id.list);
		list.setDivider(new ColorDrawable(0xff444444));
		list.setDividerHeight(3);
		list.setAdapter(adapter);

		tracker = App.getInstance().getTracker();
		tracker.trackEvent("setting", "tab order", "", 1);

	}

	public static TabOrderActivity getInstance() {
		return self;
	}

	class ViewHolder {
		TextView txtString;
	}

	class StringArrayAdapter extends ArrayAdapter<String> implements
			TabOrderListView.SortableAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> list;
		private int selectedPosition = -1;
		private int hoverPosition = -1;

		public StringArrayAdapter(Context context, ArrayList<String> objects) {
			super(context, R.layout.row_tab_order, objects);
			list = objects;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.row_tab_order, null);

				holder = new ViewHolder();
				holder.txtString = (TextView) view.findViewById(R.id.txtString);

				view.setTag(holder);

			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// With isCheck set, only the text is refreshed and row backgrounds are left as they
			// are.
			if (isCheck) {
				holder.txtString.setText(list.get(position));
			} else {
				// When both positions are equal, including both at -1, only that row is hovered;
				// at -1 no row matches, so every row gets the default selector background.
				if (selectedPosition == hoverPosition) {

					if (position == selectedPosition) {
						view.setBackgroundColor(HOVER_BG_COLOR);
						ZimlyLog.d(TAG, "holder.textString"
								+ holder.txtString.getText());
					} else {
						view
								.setBackgroundResource(android.R.drawable.list_selector_background);
					}

				} else {
					if (position == selectedPosition) {
						view.setBackgroundColor(SELECTED_BG_COLOR);
					} else if (position == hoverPosition) {
						view.setBackgroundColor(HOVER_BG_COLOR);
					} else {
						view
								.setBackgroundResource(android.R.drawable.list_selector_background);
					}
				}
				holder.txtString.setText(list.get(position));
			}

			return view;
		}

		public void setSelectedPosition(int pos) {

			// Skipping an unchanged position avoids a needless notifyDataSetChanged and list
			// redraw.
			if (selectedPosition != pos) {

				ZimlyLog.d(TAG, "setSelectedPosition() != ,"
						+ "selectedPos: " + selectedPosition + ",pos: " + pos);
				selectedPosition = pos;
				notifyDataSetChanged();

			} else {
				ZimlyLog.d(TAG, "setSelectedPosition() == ,"
						+ "selectedPos: " + selectedPosition + ",pos: " + pos);
			}

		}

		public void setHoverPosition(int pos) {
			if (hoverPosition != pos) {
				hoverPosition = pos;
				notifyDataSetChanged();
			}
		}

	}

	public void changeTabValue(int fromPos, int toPos) {
		ZimlyLog.d(TAG, "changeTabValue(), from: " + fromPos + ", to: " + toPos);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TabOrderActivity.this);
		SharedPreferences.Editor editor = pref.edit();

		Integer from = fromPos;
		Integer to = toPos;
		// Swaps the per-position name preferences keyed "0" to "6", falling back to the default
		// names.
		String strFrom = pref.getString(from.toString(), defaultTabValues[fromPos]);
		String strTo = pref.getString(to.toString(), defaultTabValues[toPos]);
		ZimlyLog.d(TAG, "strFrom: " + strFrom + ", strTo: " + strTo);
		editor.putString(from.toString(), strTo);
		editor.putString(to.toString(), strFrom);

		// The order is reloaded from preferences so the move applies to the latest saved ids.
		String prefTabKey = pref.getString(KEY_TAB_ORDER, null);
		if (prefTabKey != null) {
			tabIds = prefTabKey.split(";");
		}

		String tmpValue = "";

		// toPassed and fromPassed record which end of the moved range has been reached, so ids
		// between the two positions shift by one. For example, from 1 to 3 on "0;1;2;3;4;5;6"
		// gives "0;2;3;1;4;5;6;". The trailing separator is harmless because String.split drops
		// trailing empty strings.
		boolean toPassed = false;
		boolean fromPassed = false;

		// Move the dragged id to its new slot and shift the ids in between by one
		for (int i = 0; i < tabIds.length; i++) {

			if (toPos == i) {
				tmpValue += tabIds[fromPos] + ";";
				toPassed = true;
			} else if (fromPos == i) {

				if (fromPos > toPos) {
					tmpValue += tabIds[i - 1] + ";";
				} else if (fromPos < toPos) {
					tmpValue += tabIds[i + 1] + ";";
				}

				fromPassed = true;
			} else {
				if (toPassed && !fromPassed) {
					tmpValue += tabIds[i - 1] + ";";
				} else if (!toPassed && fromPassed) {
					tmpValue += tabIds[i + 1] + ";";
				} else if (toPassed && fromPassed) {
					tmpValue += tabIds[i] + ";";
				} else {
					tmpValue += tabIds[i] + ";";
				}
			}

		}
		ZimlyLog.d("test", "tmpValue:" + tmpValue);
		editor.putString(KEY_TAB_ORDER, tmpValue);
		editor.commit();
		// the library hub reads the order through the app's PrefsManager cache
		App.getInstance().getPrefsManager().getAll().put(KEY_TAB_ORDER, tmpValue);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
