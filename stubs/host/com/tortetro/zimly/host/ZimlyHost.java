// Stand-in (host side) for the device that runs the app, shared by the start command (Launch) and the
// tests: its media provider holds a folder of audio and video files, the launcher starts the app's
// launcher activity in a new process, and the screen is read back as a user sees it (title, drawer
// pages, the rows of the list on screen or its empty-list message, the dialog shown).
package com.tortetro.zimly.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowNetworkInfo;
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

	/** Starts the user's PC media server on the folder, registered with the relay; gives its PIN. */
	public String startPc(File folder, String passcode) {
		return mServer.handler(Relay.class).register(new PcServer(folder), passcode);
	}

	/** Installs Google Play services on the device; the app's next process sees them. */
	public void installPlayServices() {
		ShadowPlayServices.install();
	}

	/** Taps an item of the action bar. */
	public void tapMenu(int itemId) {
		shadowOf(top()).clickMenuItem(itemId);
		settle();
		follow();
	}

	/** Taps the button (by its text) in the row of a list on the screen on top that shows the row text. */
	public void tapRowButton(String row, String button) {
		for (ListView list : shown(top().getWindow().getDecorView(), ListView.class)) {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View view = list.getAdapter().getView(i, null, list);
				if (showsText(view, row)) {
					for (android.widget.Button found : shown(view, android.widget.Button.class)) {
						if (button.contentEquals(found.getText())) {
							found.performClick();
							settle();
							return;
						}
					}
				}
			}
		}
		throw new IllegalStateException("no row " + row + " with a button " + button);
	}

	/**
	 * The browser's part for the web page on top: fetches the page the WebView loads and, when the server sends the
	 * browser on (a redirect), hands the new address to the WebView's client as the WebView does.
	 */
	public void browse() throws java.io.IOException {
		WebView web = shown(top().getWindow().getDecorView(), WebView.class).get(0);
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(webPage()).openConnection();
		page.setInstanceFollowRedirects(false);
		String next = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
		page.disconnect();
		if (next != null && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next)) {
			web.loadUrl(next);
		}
		settle();
		follow();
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
		settle();
		return mController.get();
	}

	/** Closes the screen and ends the app's process. */
	public void stop() {
		mOpened.add(0, mController);
		controllerOnTop().pause().stop();
		while (!mOpened.isEmpty()) {
			mOpened.remove(mOpened.size() - 1).destroy();
		}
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

	/** The title of the screen on top. */
	public String title() {
		return String.valueOf(top() instanceof AppCompatActivity
				? ((AppCompatActivity) top()).getSupportActionBar().getTitle() : top().getTitle());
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
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (mController == null) {
			mController = controller;
		} else {
			controllerOnTop().pause().stop();
			mOpened.add(controller);
		}
		mActivityFocused = false;
		focus();
		return controller.get();
	}

	private boolean mActivityFocused;

	/** Gives the activity's window the focus as a device does: it has it while no dialog or menu covers it. */
	private void focus() {
		settle();
		boolean focused = topWindow() == top().getWindow().getDecorView();
		if (focused != mActivityFocused) {
			mActivityFocused = focused;
			controllerOnTop().windowFocusChanged(focused);
			settle();
		}
	}

	/** The texts the top window shows (the last dialog shown, else the activity). */
	public String screen() {
		return texts(topWindow());
	}

	/** Types text into the field of the top window with this id (a user's taps on the keyboard). */
	public void type(int id, String text) {
		View field = topWindow().findViewById(id);
		if (field == null) { // a popup (a field's error) over the window that has the field
			field = (dialogOnTop() != null ? dialogOnTop() : top().getWindow().getDecorView()).findViewById(id);
		}
		((TextView) field).setText(text);
	}

	/** Presses the device's MENU key on the top window. */
	public void menu() {
		List<Dialog> dialogs = openDialogs();
		android.view.KeyEvent down = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU);
		if (dialogs.isEmpty()) {
			top().onKeyDown(down.getKeyCode(), down);
		} else {
			dialogs.get(dialogs.size() - 1).onKeyDown(down.getKeyCode(), down);
		}
		focus();
	}

	private List<Dialog> openDialogs() {
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && overTop(dialog)) {
				dialogs.add(dialog);
			}
		}
		return dialogs;
	}

	/** True when the dialog belongs to the screen on top (or to no screen): a lower screen's dialog is hidden. */
	private boolean overTop(Dialog dialog) {
		android.content.Context context = dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : dialog.getContext();
		while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		return !(context instanceof Activity) || context == top() || ((Activity) context).getParent() == top();
	}

	/** The rows of the first list the top window shows, header rows included. */
	public List<String> listRows() {
		List<ListView> lists = shown(topWindow(), ListView.class);
		ListView list = lists.isEmpty() ? null : lists.get(0);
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
		return dialogs.isEmpty() ? top().getWindow().getDecorView()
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

	// --- More page and settings: the user's taps and typing on the screen on top, and the screens
	// they open, as the device opens and closes them ---

	/** Screens the app opened over the launcher's, the last on top. */
	private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<>();
	/** What the app asked other apps to show (no screen of its own answers these intents). */
	private final List<Intent> mOutside = new ArrayList<>();

	/** The screen on top. */
	public Activity top() {
		return mOpened.isEmpty() ? activity() : mOpened.get(mOpened.size() - 1).get();
	}

	/**
	 * Taps what shows the text: in the dialog on screen, else on the screen on top (a drawer page, a
	 * list row, a setting, a button). Then the device opens the screen the tap started, or closes the
	 * one that finished.
	 */
	public void tap(String text) {
		View root = topWindow();
		View screen = dialogOnTop() != null ? dialogOnTop() : top().getWindow().getDecorView();
		if (!tapIn(root, text) && !tapIn(screen, text)) {
			View view = withText(root, text) != null ? withText(root, text) : withText(screen, text);
			if (view == null) {
				throw new IllegalStateException("nothing on screen shows \"" + text + "\": " + texts(root));
			}
			view.performClick();
		}
		settle();
		follow();
		focus();
	}

	/** The swipe from the screen's left edge: the drawer opens. */
	public void openDrawer() {
		View drawer = activity().findViewById(R.id.left_drawer);
		((DrawerLayout) drawer.getParent()).openDrawer(drawer, false);
		settle();
	}

	/** The device's network becomes one of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), and says so. */
	public void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
		mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** Types the text into the field on top that shows the hint. */
	public void type(String hint, String text) {
		for (TextView field : shown(top().getWindow().getDecorView(), TextView.class)) {
			if (field.getHint() != null && hint.equals(field.getHint().toString())) {
				field.setText(text);
				return;
			}
		}
		throw new IllegalStateException("no field shows the hint \"" + hint + "\"");
	}

	/** The user waits: the seconds pass on the device's clock. */
	public void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	/** The back key on each dialog on screen (one that has come up meanwhile, such as a cast device found). */
	public void closeDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.onBackPressed();
			}
		}
		settle();
	}

	/** The back key: the screen on top closes. */
	public void back() {
		top().onBackPressed();
		settle();
		follow();
	}

	/** The rows of the lists on the screen on top, but the drawer's (a settings list, an embedded screen). */
	public List<String> shownRows() {
		List<String> rows = new ArrayList<>();
		for (ListView list : shown(top().getWindow().getDecorView(), ListView.class)) {
			if (list.getId() != R.id.left_drawer) {
				rows.addAll(rows(list));
			}
		}
		return rows;
	}

	/** The errors the fields on top show (on the screen on top and the dialog over it). */
	public List<String> errors() {
		List<String> errors = new ArrayList<>();
		List<TextView> fields = shown(top().getWindow().getDecorView(), TextView.class);
		if (dialogOnTop() != null) {
			fields.addAll(shown(dialogOnTop(), TextView.class));
		}
		for (TextView field : fields) {
			if (field.getError() != null) {
				errors.add(field.getError().toString());
			}
		}
		return errors;
	}

	/** The text of the last toast shown, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The address of the web page the screen on top shows, or null. */
	public String webPage() {
		List<WebView> views = shown(top().getWindow().getDecorView(), WebView.class);
		return views.isEmpty() ? null : shadowOf(views.get(0)).getLastLoadedUrl();
	}

	/** The intents the app handed to other apps (the store, a browser). */
	public List<Intent> outside() {
		return mOutside;
	}

	private View dialogOnTop() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && overTop(dialogs.get(i))) {
				return dialogs.get(i).getWindow().getDecorView();
			}
		}
		return null;
	}

	private static boolean tapIn(View root, String text) {
		for (ListView list : shown(root, ListView.class)) {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				if (showsText(row, text)) {
					list.performItemClick(row, i, adapter.getItemId(i));
					return true;
				}
			}
		}
		for (TextView view : shown(root, TextView.class)) {
			if (text.equals(view.getText().toString()) && view.isClickable()) {
				view.performClick();
				return true;
			}
		}
		return false;
	}

	private static boolean showsText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The shown views of the type under the root, lists' rows left out. */
	private static <T extends View> List<T> shown(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	/**
	 * Opens the screens the app started (the one below pauses and stops; Play services answers its own), and closes
	 * the finished one on top, handing its result to the one below.
	 */
	private void follow() {
		Intent next;
		while ((next = shadowOf(mApplication).getNextStartedActivity()) != null) {
			ResolveInfo info = mApplication.getPackageManager().resolveActivity(next, 0);
			Intent answer = ShadowPlayServices.answer(next);
			if (answer != null) {
				shadowOf(top()).receiveResult(next, Activity.RESULT_OK, answer);
				settle();
				continue;
			}
			if (info == null || !mApplication.getPackageName().equals(info.activityInfo.packageName)) {
				mOutside.add(next);
				continue;
			}
			controllerOnTop().pause().stop();
			try {
				mOpened.add(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), next).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			settle();
		}
		if (!mOpened.isEmpty() && top().isFinishing()) {
			Activity done = top();
			mOpened.remove(mOpened.size() - 1).pause().stop().destroy();
			shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			controllerOnTop().restart().resume().postResume();
			settle();
			follow();
		}
	}

	private ActivityController<? extends Activity> controllerOnTop() {
		return mOpened.isEmpty() ? mController : mOpened.get(mOpened.size() - 1);
	}
}
