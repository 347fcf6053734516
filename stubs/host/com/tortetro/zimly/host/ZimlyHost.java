// Stand-in (host side) for the device that runs the app, shared by the start command (Launch) and the
// tests: its media provider holds a folder of audio and video files, the launcher starts the app's
// launcher activity in a new process, and the screen is read back as a user sees it (title, drawer
// pages, the rows of the list on screen or its empty-list message, the dialog shown).
package com.tortetro.zimly.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class ZimlyHost {
	/** The launcher activity's process-wide flags ("shown once per process"), cleared as a new process clears them. */
	private static final String[][] PROCESS_FLAGS = {
		{"com.tortetro.zimly.ui.HomeActivity$TipDialog", "sAlerted"},
		{"com.tortetro.zimly.ui.HomeActivity$NetworkAlertDialog", "sAlerted"}};

	private final Application mApplication = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> mController;
	/** The screens the user has opened, the launcher's first; the last is on top. */
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

	/** The device, its media provider filled from the files of the folder. */
	public ZimlyHost(File mediaFolder) {
		System.setProperty(MediaProvider.SETTING, mediaFolder.getAbsolutePath());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Starts the app as the launcher does, in a new process, and waits until the screen has settled. */
	public Activity start() throws ReflectiveOperationException {
		for (String[] flag : PROCESS_FLAGS) {
			Class.forName(flag[0]).getField(flag[1]).setBoolean(null, false);
		}
		Intent launch = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		mController = Robolectric.buildActivity(launcher, launch).setup();
		mScreens.clear();
		mScreens.add(mController);
		settle();
		return mController.get();
	}

	/** Closes the screen and ends the app's process. */
	public void stop() {
		while (mScreens.size() > 1) {
			closeTop();
		}
		mController.pause().stop().destroy();
		settle();
		ShadowServiceHost.endProcess();
		settle();
	}

	/** Runs the main looper until the app's main thread and its workers have been quiet for a while. */
	public void settle() {
		long deadline = System.currentTimeMillis() + 20000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 300) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				quietSince = System.currentTimeMillis();
			} else if (workersBusy()) {
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** True while a worker thread of the app (an IntentService's or a loader's) is running. */
	private static boolean workersBusy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getName();
			if ((name.startsWith("IntentService[") || name.contains("AsyncTask #"))
					&& (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	/** The screen on top. */
	public Activity activity() {
		return mScreens.isEmpty() ? mController.get() : mScreens.get(mScreens.size() - 1).get();
	}

	public String title() {
		return String.valueOf(((AppCompatActivity) activity()).getSupportActionBar().getTitle());
	}

	public List<String> drawerPages() {
		return rows((ListView) activity().findViewById(R.id.left_drawer));
	}

	/** The rows of the list on screen (the page's list fragment the user sees), without header rows. */
	public List<String> rows() {
		ListView list = listOnScreen();
		return list == null ? new ArrayList<String>() : rows(list);
	}

	/** The list's empty-list message when it shows, otherwise null. */
	public String emptyMessage() {
		ListView list = listOnScreen();
		View empty = list == null ? null : list.getEmptyView();
		return empty != null && empty.isShown() ? texts(empty) : null;
	}

	/** The texts of each dialog on screen. */
	public List<String> dialogs() {
		List<String> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialogs.add(texts(dialog.getWindow().getDecorView()));
			}
		}
		return dialogs;
	}

	/** Ticks the check box of the dialog on screen that has one. */
	public void tickDialogBox() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			CheckBox box = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), CheckBox.class) : null;
			if (box != null) {
				box.performClick();
				settle();
				return;
			}
		}
		throw new IllegalStateException("no dialog with a check box on screen");
	}

	/** What the screen shows, as text. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("Title: ").append(title()).append('\n');
		sb.append("Drawer: ").append(String.join(" | ", drawerPages())).append('\n');
		sb.append("Rows:\n");
		for (String row : rows()) {
			sb.append("  ").append(row).append('\n');
		}
		if (emptyMessage() != null) {
			sb.append("Empty list: ").append(emptyMessage()).append('\n');
		}
		for (String dialog : dialogs()) {
			sb.append("Dialog: ").append(dialog).append('\n');
		}
		return sb.toString();
	}

	private ListView listOnScreen() {
		ListView list = null;
		List<FragmentManager> managers = new ArrayList<>();
		managers.add(((FragmentActivity) activity()).getSupportFragmentManager());
		for (int i = 0; i < managers.size(); i++) {
			List<Fragment> fragments = managers.get(i).getFragments();
			for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
				if (fragment == null || !fragment.isResumed() || !fragment.getUserVisibleHint()
						|| fragment.getView() == null || !fragment.getView().isShown()) {
					continue;
				}
				if (fragment instanceof ListFragment) {
					list = ((ListFragment) fragment).getListView();
				}
				managers.add(fragment.getChildFragmentManager());
			}
		}
		return list;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		if (adapter != null) {
			for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
				rows.add(texts(adapter.getView(i, null, list)));
			}
		}
		return rows;
	}

	/** The texts a view shows, joined by " — ". */
	private static String texts(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return String.join(" — ", texts);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	// Playlists, favourites and folders (issue 8): the taps on the lists' pages, their menus and dialogs,
	// and the screens they open.

	/** Taps the drawer's page of that name. */
	public void openPage(String name) {
		ListView drawer = (ListView) activity().findViewById(R.id.left_drawer);
		drawer.performItemClick(null, drawerPages().indexOf(name), 0);
		settle();
	}

	/** Taps the row of the list on screen that shows the text. */
	public void tapRow(String text) {
		ListView list = listOnScreen();
		list.performItemClick(null, rowPosition(list, text), 0);
		settleAndFollow();
	}

	/** Long-presses the row of the list on screen that shows the text. */
	public void longPressRow(String text) {
		ListView list = listOnScreen();
		int position = rowPosition(list, text);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		settleAndFollow();
	}

	/** Taps the overflow button of the row that shows the text, then the popup's item of that title. */
	public void overflow(String row, String item) {
		ListView list = listOnScreen();
		int position = rowPosition(list, row);
		View rowView = list.getChildAt(position - list.getFirstVisiblePosition());
		rowView.findViewById(R.id.more).performClick();
		settle();
		ListView popup = find(shadowOf(mApplication).getLatestPopupWindow().getContentView(), ListView.class);
		popup.performItemClick(null, adapterPosition(popup, item), 0);
		settleAndFollow();
	}

	/** Taps the action bar's (or the selection bar's) item of that title. */
	public void tapMenu(String title) {
		for (ActionMenuView bar : findAll(activity().getWindow().getDecorView(), ActionMenuView.class)) {
			Menu menu = bar.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (bar.isShown() && item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
					menu.performIdentifierAction(item.getItemId(), 0);
					settleAndFollow();
					return;
				}
			}
		}
		throw new IllegalStateException("no menu item " + title);
	}

	/** The titles of the selection bar's items while one shows, its count first; otherwise an empty list. */
	public List<String> selectionBar() {
		List<String> items = new ArrayList<>();
		for (ActionBarContextView bar : findAll(activity().getWindow().getDecorView(), ActionBarContextView.class)) {
			if (bar.isShown()) {
				items.add(String.valueOf(bar.getTitle()));
				Menu menu = find(bar, ActionMenuView.class).getMenu();
				for (int i = 0; i < menu.size(); i++) {
					if (menu.getItem(i).isVisible()) {
						items.add(String.valueOf(menu.getItem(i).getTitle()));
					}
				}
			}
		}
		return items;
	}

	/** Turns the device: the screen on top is made anew from its saved state. */
	public void turn() {
		mScreens.get(mScreens.size() - 1).recreate();
		settle();
	}

	/** Taps the link on the words in the text view of that id. */
	public void tapLink(int id, String words) {
		TextView view = (TextView) activity().findViewById(id);
		Spanned text = (Spanned) view.getText();
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (words.equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
				link.onClick(view);
				settle();
				return;
			}
		}
		throw new IllegalStateException("no link " + words);
	}

	/** Taps the view of that id on the screen on top. */
	public void tap(int id) {
		activity().findViewById(id).performClick();
		settleAndFollow();
	}

	/** Types the text into the field of the dialog on screen. */
	public void typeInDialog(String text) {
		find(dialogWith(EditText.class, null).getWindow().getDecorView(), EditText.class).setText(text);
	}

	/** Taps the button or the list row of the dialog on screen that shows the text. */
	public void tapInDialog(String text) {
		View decor = dialogWith(View.class, text).getWindow().getDecorView();
		ListView list = find(decor, ListView.class);
		if (list != null && list.isShown() && adapterPosition(list, text) >= 0) {
			list.performItemClick(null, adapterPosition(list, text), 0);
		} else {
			for (Button button : findAll(decor, Button.class)) {
				if (button.isShown() && text.equalsIgnoreCase(button.getText().toString())) {
					button.performClick();
					settleAndFollow();
					return;
				}
			}
			throw new IllegalStateException("no " + text + " in the dialog");
		}
		settleAndFollow();
	}

	/** Presses the Back key. */
	public void back() {
		activity().onBackPressed();
		settle();
		if (mScreens.size() > 1 && activity().isFinishing()) {
			closeTop();
			settle();
		}
	}

	/** Closes the screen on top; the one below it comes back. */
	private void closeTop() {
		mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
		mScreens.get(mScreens.size() - 1).restart().resume().postResume();
	}

	/** The text of the last toast shown. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text of the view of that id on screen. */
	public String text(int id) {
		return String.valueOf(((TextView) activity().findViewById(id)).getText());
	}

	/** Settles, then opens each screen that the app started, as the device does. */
	private void settleAndFollow() {
		settle();
		for (Intent next = shadowOf(activity()).getNextStartedActivity(); next != null;
				next = shadowOf(activity()).getNextStartedActivity()) {
			try {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				mScreens.get(mScreens.size() - 1).pause().stop();
				mScreens.add(Robolectric.buildActivity(screen, next).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			settle();
		}
	}

	/** The newest dialog on screen that holds a view of that type and text (any text when null). */
	private Dialog dialogWith(Class<? extends View> type, String text) {
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View decor = dialog.getWindow().getDecorView();
			if (dialog.isShowing() && find(decor, type) != null && (text == null || texts(decor).contains(text)
					|| find(decor, ListView.class) != null && adapterPosition(find(decor, ListView.class), text) >= 0)) {
				top = dialog;
			}
		}
		if (top == null) {
			throw new IllegalStateException("no dialog with " + text);
		}
		return top;
	}

	private static int rowPosition(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			if (texts(adapter.getView(i, null, list)).startsWith(text)) {
				return i;
			}
		}
		throw new IllegalStateException("no row " + text);
	}

	private static int adapterPosition(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				return i;
			}
		}
		return -1;
	}

	private static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
