/*
 * Builds a popup menu for a clicked view, with items chosen by a subclass from the view's tag, and
 * passes the chosen item back together with that same tag. The constants are string resource ids,
 * and each one serves as both a menu item's id and its title.
 */
package com.tortetro.zimly.ui.media;

import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torbezo.zimly.R;

public abstract class OverflowMenuHelper implements View.OnClickListener{

	public static final int DOWNLOAD = R.string.overflow_download;
    public static final int UNDO_DOWNLOAD = R.string.overflow_undo_download;
	public static final int CANCEL_DOWNLOAD = R.string.overflow_cancel_download;
	public static final int FAVORITE = R.string.overflow_favorite;
	public static final int PLAYLIST = R.string.overflow_playlist;
	public static final int PLAY = R.string.overflow_play;
	public static final int RENAME = R.string.overflow_rename;
	public static final int REMOVE = R.string.overflow_remove;

	public abstract int[] getMenuItems(Object tag);
	public abstract void onMenuItemClick(int itemId, Object tag);

	@Override
	public void onClick(View v) {

        final Object tag = v.getTag();
        int[] menuItems = getMenuItems(tag);
		// A null array means the view gets no menu.
		if (menuItems != null) {

			PopupMenu OverflowMenu = new PopupMenu(v.getContext(), v);
			Menu menu = OverflowMenu.getMenu();
			for (int i = 0; i < menuItems.length; i++) {

				int menuId = menuItems[i];
				// The array index becomes the item's order, so items appear in array order; all
				// items share one fixed group id.
				menu.add(0x00010000, menuId, i, menuId);
			}
			OverflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					OverflowMenuHelper.this.onMenuItemClick(menuItem.getItemId(), tag);
					return true;
				}
			});
			OverflowMenu.show();
		}
	}
}
