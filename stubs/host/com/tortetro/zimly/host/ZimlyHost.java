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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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
	private final LocalServer mServer;
	private ActivityController<? extends Activity> mController;
	private boolean mProcessEnded;
	/** The screens on the back stack, the launcher's first, and the intents that started the others. */
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
	private final List<Intent> mStarts = new ArrayList<>();

	/** The device, its media provider filled from the files of the folder; its remote servers are the app's start's. */
	public ZimlyHost(File mediaFolder) {
		System.setProperty(MediaProvider.SETTING, mediaFolder.getAbsolutePath());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		mServer = LocalServer.current();
	}

	/** The remote servers the app calls (see LocalServer). */
	public LocalServer server() {
		return mServer;
	}

	// Sign-in and the PC media server

	/** Installs Google Play services on the device; the app's next process sees them. */
	public void installPlayServices() {
		ShadowPlayServices.install();
	}

	/** Starts the user's PC media server on the folder, registered with the relay; gives its PIN. */
	public String startPc(File folder, String passcode) {
		return mServer.handler(Relay.class).register(new PcServer(folder), passcode);
	}

	// Taps, keys and reads on any screen (the top activity with what it embeds, and the dialogs over it)

	/** Taps an item of the action bar. */
	public void tapMenu(int itemId) {
		shadowOf(activity()).clickMenuItem(itemId);
		settle();
	}

	/** Swipes the drawer open (the host draws nothing, so it opens without sliding). */
	public void openDrawer() {
		findAll(activity().getWindow().getDecorView(), DrawerLayout.class).get(0).openDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		settle();
	}

	/** Taps the row of a list on screen that shows the text (a row that shows only it, else one that has it). */
	public void tapRow(String text) {
		for (boolean exact : new boolean[] {true, false}) {
			for (View root : roots()) {
				for (AbsListView list : findAll(root, AbsListView.class)) {
					ListAdapter adapter = (ListAdapter) list.getAdapter();
					for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
						String row = texts(adapter.getView(i, null, list));
						if (exact ? row.equals(text) : row.contains(text)) {
							list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
							settle();
							return;
						}
					}
				}
			}
		}
		throw new IllegalStateException("no row shows " + text);
	}

	/** Taps the button (by its text) in the row of a list on screen that shows the row text. */
	public void tapRowButton(String row, String button) {
		for (View root : roots()) {
			for (AbsListView list : findAll(root, AbsListView.class)) {
				ListAdapter adapter = (ListAdapter) list.getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					View view = adapter.getView(i, null, list);
					if (texts(view).startsWith(row)) {
						for (Button found : findAll(view, Button.class)) {
							if (button.contentEquals(found.getText())) {
								found.performClick();
								settle();
								return;
							}
						}
					}
				}
			}
		}
		throw new IllegalStateException("no row " + row + " with a button " + button);
	}

	/** Types the text into the field (replacing what it held). */
	public void type(int fieldId, String text) {
		((TextView) view(fieldId)).setText(text);
		settle();
	}

	/** Taps the view. */
	public void tap(int viewId) {
		view(viewId).performClick();
		settle();
	}

	/** Taps the button on screen that shows the text. */
	public void tapButton(String text) {
		for (View root : roots()) {
			for (Button button : findAll(root, Button.class)) {
				if (text.contentEquals(button.getText())) {
					button.performClick();
					settle();
					return;
				}
			}
		}
		throw new IllegalStateException("no button " + text);
	}

	/** Presses the back key. */
	public void back() {
		activity().onBackPressed();
		settle();
	}

	/** The text of the last toast shown, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The error a field shows, or null. */
	public String fieldError(int fieldId) {
		CharSequence error = ((TextView) view(fieldId)).getError();
		return error == null ? null : error.toString();
	}

	/** Every text on screen, a line per list row or dialog. */
	public String describeScreen() {
		StringBuilder sb = new StringBuilder();
		for (View root : roots()) {
			sb.append(texts(root)).append('\n');
			for (AbsListView list : findAll(root, AbsListView.class)) {
				ListAdapter adapter = (ListAdapter) list.getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					sb.append("  ").append(texts(adapter.getView(i, null, list))).append('\n');
				}
			}
		}
		return sb.toString();
	}

	/** The dialogs on screen (top first), then the top activity. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				roots.add(dialogs.get(i).getWindow().getDecorView());
			}
		}
		roots.add(activity().getWindow().getDecorView());
		return roots;
	}

	private View view(int id) {
		for (View root : roots()) {
			View view = root.findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new IllegalStateException("no view " + mApplication.getResources().getResourceEntryName(id) + " on screen");
	}

	private static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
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

	/**
	 * The browser's part for the web page on screen: fetches the page the WebView loads and, when the server
	 * sends the browser on (a redirect), hands the new address to the WebView's client as the WebView does.
	 */
	public void browse() throws IOException {
		WebView web = findAll(activity().getWindow().getDecorView(), WebView.class).get(0);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String next = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
		page.disconnect();
		if (next != null && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next)) {
			web.loadUrl(next);
		}
		settle();
	}

	/** Starts the app as the launcher does, in a new process (its Application created anew), and waits until the screen has settled. */
	public Activity start() throws ReflectiveOperationException {
		for (String[] flag : PROCESS_FLAGS) {
			Class.forName(flag[0]).getField(flag[1]).setBoolean(null, false);
		}
		if (mProcessEnded) {
			mApplication.onCreate();
			mProcessEnded = false;
		}
		Intent launch = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		mController = Robolectric.buildActivity(launcher, launch).setup();
		mScreens.clear();
		mStarts.clear();
		mScreens.add(mController);
		settle();
		return mController.get();
	}

	/** Closes the screen and ends the app's process. */
	public void stop() {
		while (mScreens.size() > 1) {
			mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
		}
		mController.pause().stop().destroy();
		settle();
		ShadowServiceHost.endProcess();
		mProcessEnded = true;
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
			} else if (workersBusy() || followScreens()) {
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

	/**
	 * As the device's activity manager: brings up an activity of the app that was started (Play services answers
	 * its own), and when the top one finishes, closes it and hands its result to the one below. True when the
	 * screens changed.
	 */
	private boolean followScreens() {
		if (mScreens.isEmpty()) {
			return false;
		}
		ActivityController<? extends Activity> top = mScreens.get(mScreens.size() - 1);
		if (top.get().isFinishing() && mScreens.size() > 1) {
			Activity done = top.get();
			top.pause().stop().destroy();
			mScreens.remove(mScreens.size() - 1);
			Intent request = mStarts.remove(mStarts.size() - 1);
			ActivityController<? extends Activity> below = mScreens.get(mScreens.size() - 1);
			shadowOf(below.get()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			below.restart().resume();
			return true;
		}
		Intent started = shadowOf(mApplication).peekNextStartedActivity();
		Intent answer = started == null ? null : ShadowPlayServices.answer(started);
		if (answer != null) {
			shadowOf(mApplication).getNextStartedActivity();
			shadowOf(top.get()).receiveResult(started, Activity.RESULT_OK, answer);
			return true;
		}
		if (started == null || mApplication.getPackageManager().resolveActivity(started, 0) == null) {
			return false;
		}
		shadowOf(mApplication).getNextStartedActivity();
		try {
			String name = mApplication.getPackageManager().resolveActivity(started, 0).activityInfo.name;
			Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
			top.pause().stop();
			mStarts.add(started);
			mScreens.add(Robolectric.buildActivity(type, started).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return true;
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
}
