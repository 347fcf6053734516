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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

import static org.robolectric.Shadows.shadowOf;

public class ZimlyHost {
	/** The launcher activity's process-wide flags ("shown once per process"), cleared as a new process clears them. */
	private static final String[][] PROCESS_FLAGS = {
		{"com.tortetro.zimly.ui.HomeActivity$TipDialog", "sAlerted"},
		{"com.tortetro.zimly.ui.HomeActivity$NetworkAlertDialog", "sAlerted"}};

	private final Application mApplication = RuntimeEnvironment.getApplication();
	private final LocalServer mServer;
	private ActivityController<? extends Activity> mController;

	/** The device, its media provider filled from the files of the folder, and fresh remote servers. */
	public ZimlyHost(File mediaFolder) {
		System.setProperty(MediaProvider.SETTING, mediaFolder.getAbsolutePath());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		mServer = LocalServer.start();
	}

	/** The remote servers the app calls (see LocalServer). */
	public LocalServer server() {
		return mServer;
	}

	/** Starts the app as the launcher does, in a new process, and waits until the screen has settled. */
	public Activity start() throws ReflectiveOperationException {
		for (String[] flag : PROCESS_FLAGS) {
			Class.forName(flag[0]).getField(flag[1]).setBoolean(null, false);
		}
		Intent launch = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		mController = Robolectric.buildActivity(launcher, launch).setup();
		settle();
		return mController.get();
	}

	/** Closes the screen and ends the app's process. */
	public void stop() {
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
			if ((name.startsWith("IntentService[") || name.contains("AsyncTask #") || spWorker(thread))
					&& (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	public Activity activity() {
		return mController.get();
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

	// The SP social SDK (com.ralromex.air): its screens are started by the host app's code (README's example).

	/** Starts the activity that the app last asked the system to start, and waits until its screen has settled. */
	public Activity startNext() throws ReflectiveOperationException {
		Intent intent = shadowOf(mApplication).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		mController = Robolectric.buildActivity(type, intent).setup();
		mActivityFocused = false;
		focus();
		return mController.get();
	}

	private boolean mActivityFocused;

	/** Gives the activity's window the focus as a device does: it has it while no dialog or menu covers it. */
	private void focus() {
		settleDelayed();
		boolean focused = topWindow() == activity().getWindow().getDecorView();
		if (focused != mActivityFocused) {
			mActivityFocused = focused;
			mController.windowFocusChanged(focused);
			settle();
		}
	}

	/** Settles, letting the messages the app posts for the coming second run when they are due. */
	private void settleDelayed() {
		for (int i = 0; i < 2; i++) {
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		}
		settle();
	}

	/** Shows a dialog that another part of the program opens (a sign-in service's, say). */
	public void show(Dialog dialog) {
		dialog.show();
		focus();
	}

	/** The texts the top window shows (the last dialog shown, else the activity). */
	public String screen() {
		return texts(topWindow());
	}

	/** Taps the view of the top window that shows this text. */
	public void tap(String text) {
		View view = withText(topWindow(), text);
		if (view == null) {
			throw new IllegalStateException("nothing shows \"" + text + "\": " + screen());
		}
		view.performClick();
		focus();
	}

	/** Types text into the field of the top window with this id (a user's taps on the keyboard). */
	public void type(int id, String text) {
		((TextView) topWindow().findViewById(id)).setText(text);
	}

	/** Presses the device's MENU key on the top window. */
	public void menu() {
		List<Dialog> dialogs = openDialogs();
		android.view.KeyEvent down = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU);
		if (dialogs.isEmpty()) {
			activity().onKeyDown(down.getKeyCode(), down);
		} else {
			dialogs.get(dialogs.size() - 1).onKeyDown(down.getKeyCode(), down);
		}
		focus();
	}

	private List<Dialog> openDialogs() {
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialogs.add(dialog);
			}
		}
		return dialogs;
	}

	/** The rows of the first list the top window shows, header rows included. */
	public List<String> listRows() {
		ListView list = shown(topWindow(), ListView.class);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private View topWindow() {
		android.widget.PopupWindow popup = shadowOf(mApplication).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			return popup.getContentView();
		}
		List<Dialog> dialogs = openDialogs();
		return dialogs.isEmpty() ? activity().getWindow().getDecorView()
				: dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
	}

	/** The view showing this text that takes taps (itself or its nearest parent that does). */
	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.hasOnClickListeners()) {
					return v;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends View> T shown(View view, Class<T> type) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = shown(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A worker thread of the SP SDK (its plain threads reach the SP API and the sign-in services). */
	private static boolean spWorker(Thread thread) {
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getClassName().startsWith("com.ralromex.air.") || frame.getClassName().startsWith("com.tortetro.util.")) {
				return true;
			}
		}
		return false;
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
