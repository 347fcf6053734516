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
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionBarContextView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public class ZimlyHost {
	/** The launcher activity's process-wide flags ("shown once per process"), cleared as a new process clears them. */
	private static final String[][] PROCESS_FLAGS = {
		{"com.tortetro.zimly.ui.HomeActivity$TipDialog", "sAlerted"},
		{"com.tortetro.zimly.ui.HomeActivity$NetworkAlertDialog", "sAlerted"}};

	private final Application mApplication = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> mController;
	/** The screens the app opened over the launcher's, the top one last. */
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
		mScreens.clear();
		mController = Robolectric.buildActivity(launcher, launch).setup();
		settle();
		return mController.get();
	}

	/** Closes the screen and ends the app's process. */
	public void stop() {
		while (!mScreens.isEmpty()) {
			mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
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

	/** The screen on top, the one the user sees. */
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

	// Local video: the drawer's pages, the rows and controls a user taps, the screens the app opens and
	// leaves, a finger dragged across the screen, the headset's key and the time that passes.

	/** Taps the drawer's page of that name. */
	public void openPage(String name) {
		ListView drawer = (ListView) activity().findViewById(R.id.left_drawer);
		int position = drawerPages().indexOf(name);
		drawer.performItemClick(null, position, position);
		settle();
	}

	/** Taps the row of the list on screen that starts with the text, and lets the screen it opens load. */
	public void tapRow(String text) {
		clickRow(text);
		openStartedScreens(true);
		settle();
	}

	/** Taps the row and presses the back key at once, before the screen it opened has loaded. */
	public void tapRowAndBackAtOnce(String text) {
		clickRow(text);
		openStartedScreens(false);
		pressBack();
	}

	private void clickRow(String text) {
		ListView list = listOnScreen();
		int i = rowIndex(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		settle();
	}

	/** The position of the list's row that starts with the text. */
	private static int rowIndex(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).startsWith(text)) {
				return i;
			}
		}
		throw new IllegalStateException("no row " + text + " on screen");
	}

	/** Presses and holds the row that starts with the text. */
	public void longPressRow(String text) {
		ListView list = listOnScreen();
		int i = rowIndex(list, text);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		settle();
	}

	/** The title of the selection (action) mode's bar, or null when no selection mode shows. */
	public String selectionTitle() {
		View bar = activity().findViewById(android.support.v7.appcompat.R.id.action_context_bar);
		return bar != null && bar.isShown() ? String.valueOf(((ActionBarContextView) bar).getTitle()) : null;
	}

	/** Taps the overflow (more) button of the row on screen that starts with the text. */
	public void tapRowOverflow(String text) {
		ListView list = listOnScreen();
		list.getChildAt(rowIndex(list, text) - list.getFirstVisiblePosition()).findViewById(R.id.more).performClick();
		settle();
	}

	/** The items of the popup menu on screen. */
	public List<String> popupItems() {
		ListView items = find(shadowOf(mApplication).getLatestPopupWindow().getContentView(), ListView.class);
		return rows(items);
	}

	/** Taps the item of the popup menu on screen, and lets the screen it opens load. */
	public void tapPopupItem(String title) {
		ListView items = find(shadowOf(mApplication).getLatestPopupWindow().getContentView(), ListView.class);
		int position = rows(items).indexOf(title);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
		settle();
		openStartedScreens(true);
		settle();
	}

	/** Whether the row that starts with the text shows the view (a mark such as the caption mark). */
	public boolean rowShows(String text, int viewId) {
		ListView list = listOnScreen();
		return list.getAdapter().getView(rowIndex(list, text), null, list).findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	/** The text the view of the screen on top shows, or null when it is not shown. */
	public String text(int viewId) {
		View view = activity().findViewById(viewId);
		return view != null && view.isShown() ? ((TextView) view).getText().toString().trim() : null;
	}

	/** Whether the view of the screen on top is shown. */
	public boolean shows(int viewId) {
		View view = activity().findViewById(viewId);
		return view != null && view.isShown();
	}

	/** Whether the system's bars show over the screen on top: neither its window nor a view of it asks for full screen. */
	public boolean systemBarsShown() {
		Window window = activity().getWindow();
		if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			return false;
		}
		for (View view : findAll(window.getDecorView(), View.class)) {
			if ((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Taps the view of the screen on top: a finger down on its middle and up again. */
	public void tap(int viewId) {
		View view = activity().findViewById(viewId);
		if (view == null || !view.isShown()) {
			throw new IllegalStateException("not on screen: " + activity().getResources().getResourceEntryName(viewId));
		}
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		settle();
	}

	/** Taps the button of the dialog on screen that shows the label. */
	public void tapDialogButton(String label) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				for (Button button : findAll(dialog.getWindow().getDecorView(), Button.class)) {
					if (button.isShown() && label.contentEquals(button.getText())) {
						button.performClick();
						settle();
						return;
					}
				}
			}
		}
		throw new IllegalStateException("no dialog button " + label + " on screen");
	}

	/** The back key: the screen on top handles it; a screen that finishes closes and the one below returns. */
	public void pressBack() {
		activity().onBackPressed();
		if (!mScreens.isEmpty() && activity().isFinishing()) {
			mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
			(mScreens.isEmpty() ? mController : mScreens.get(mScreens.size() - 1)).restart().start().resume();
		}
		settle();
	}

	/** Time passes (media plays on, timers run out) while the user only watches. */
	public void waitFor(long millis) {
		for (long step = 0; step < millis; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
		}
		settle();
	}

	private View mFingerOn;
	private float mFingerX, mFingerY;
	private long mFingerDown;

	/** A finger goes down on the middle of the view, rests there a moment and moves sideways by dx pixels. */
	public void touchAndSlide(int viewId, float dx) {
		View view = activity().findViewById(viewId);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		waitFor(300);
		for (int i = 1; i <= 4; i++) {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
			waitFor(20);
		}
		mFingerOn = view;
		mFingerX = x + dx;
		mFingerY = y;
		mFingerDown = down;
	}

	/** The finger that touchAndSlide put down leaves the screen. */
	public void lift() {
		long now = SystemClock.uptimeMillis();
		mFingerOn.dispatchTouchEvent(MotionEvent.obtain(mFingerDown, now, MotionEvent.ACTION_UP, mFingerX, mFingerY, 0));
		mFingerOn = null;
		settle();
	}

	/** A press of the headset's (or a keyboard's) media key, as the device broadcasts it. */
	public void pressMediaKey(int keyCode) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
			mApplication.sendOrderedBroadcast(intent, null);
			settle();
		}
	}

	/** Opens the screens the app started, each over the last, as the device does; drawn or only just resumed. */
	private void openStartedScreens(boolean drawn) {
		Intent started;
		while ((started = shadowOf(mApplication).getNextStartedActivity()) != null) {
			try {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> below = mScreens.isEmpty() ? mController : mScreens.get(mScreens.size() - 1);
				below.pause();
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, started);
				mScreens.add(drawn ? screen.setup() : screen.create().start().postCreate(null).resume());
				below.stop();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("screen started but not built: " + started, e);
			}
		}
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
}
