/*
 * Holds one tab's id, launch Intent, icon resource and two background resources. All are set once
 * in the constructor, and this class exposes them only through getters.
 */
package com.torbezo.zimly;

import android.content.Intent;

public class TabHolder {
		private int id;
		private int iconResId;
		private int offBackground;
		private int selectedBackground;
		private Intent intent;
		
		/**
		 * The Intent is the second argument, although it is stored last among the fields.
		 */
		public TabHolder(int id, Intent _intent, int iconResId, int offBackground, int selectedBackground) {
			this.id = id;
			this.intent = _intent;
			this.iconResId = iconResId;
			this.offBackground = offBackground;
			this.selectedBackground = selectedBackground;
		}
		
		public int getId() {
			return id;
		}

		public Intent getIntent() {
			return intent;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getOffBackground() {
			return offBackground;
		}

		public int getSelectedBackground() {
			return selectedBackground;
		}

}
