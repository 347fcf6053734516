// Stand-in (host side) for the device that runs the app, shared by the start command (Launch) and the
// tests: its media provider holds a folder of audio and video files, the launcher starts the app's
// launcher activity in a new process, and the screen is read back as a user sees it (title, drawer
// pages, the rows of the list on screen or its empty-list message, the dialog shown).
package com.tortetro.zimly.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torbezo.zimly.App;
import com.torbezo.zimly.R;

import lib.zimly.cloud.SharedPreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
		AppExit.install();
		System.setProperty(MediaProvider.SETTING, mediaFolder.getAbsolutePath());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new device's process: nothing playing, the SP SDK's singletons (its signed-in user) not made yet.
		App.isAudioPlaying = false;
		for (Class<?> type : new Class<?>[] {com.ralromex.air.internal.SPLoginManager.class,
				com.ralromex.air.internal.dialog.SPDialogManager.class, com.ralromex.air.internal.SPImageCacher.class}) {
			ReflectionHelpers.setStaticField(type, "instance", null);
		}
		ReflectionHelpers.setStaticField(com.tortetro.zimly.cast.CastService.class, "mUiCount", 0); // no screen shown
		// and no receiver of its local broadcasts (the support library keeps one LocalBroadcastManager per process)
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		mServer = LocalServer.current();
		connect(ConnectivityManager.TYPE_WIFI); // the device starts on Wi-Fi
		// The device's media player streams from the network: an address it can fetch plays for as long as its
		// MP3 data lasts (128 kbit/s).
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider((source) -> {
			try {
				java.lang.reflect.Field field = source.getClass().getDeclaredField("dataSource");
				field.setAccessible(true);
				String address = (String) field.get(source);
				// as the media provider or the PC's cache registered it
				org.robolectric.shadows.ShadowMediaPlayer.MediaInfo known = ReflectionHelpers.<java.util.Map<DataSource,
						org.robolectric.shadows.ShadowMediaPlayer.MediaInfo>>getStaticField(
						org.robolectric.shadows.ShadowMediaPlayer.class, "mediaInfoMap").get(source);
				if (known != null || !address.startsWith("http")) {
					return known;
				}
				byte[] data = new java.net.URL(address).openStream().readAllBytes();
				return streamed(data.length / 16, 0);
			} catch (ReflectiveOperationException | java.io.IOException e) {
				return null;
			}
		});
	}

	/**
	 * What the device's media player knows of a streamed address: while it plays, each second, it reports the share
	 * it has fetched to the player's buffering listener (all of it: the address is on this machine, its data at hand).
	 */
	static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo streamed(int duration, int preparationDelay) {
		org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info =
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(duration, preparationDelay);
		for (int at = 1; at < duration; at += 1000) {
			info.scheduleEventAtOffset(at, (player, shadow) -> {
				android.media.MediaPlayer.OnBufferingUpdateListener listener =
						ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
				if (listener != null) {
					listener.onBufferingUpdate(player, 100);
				}
			});
		}
		return info;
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

	/** Taps the button (by its text) in the row of a list in the top window that shows the row text. */
	public void tapRowButton(String row, String button) {
		for (ListView list : shown(topWindow(), ListView.class)) {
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
	 * The browser's part for the web page on top (in the top window): fetches the page the WebView loads and, when the server sends the
	 * browser on (a redirect), hands the new address to the WebView's client as the WebView does; a page that shows
	 * (no redirect) is reported loaded to the client, and the script it then loads to read the page's HTML (or one element's)
	 * into the app's JavaScript interface is run.
	 */
	public void browse() throws java.io.IOException {
		WebView web = shown(topWindow(), WebView.class).get(0);
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String next = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
		String html = page.getResponseCode() == 200 ? new String(page.getInputStream().readAllBytes(), "UTF-8") : null;
		page.disconnect();
		if (next != null && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next)) {
			shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the WebView tells its client of the load
			web.loadUrl(next);
		} else if (html != null) { // the page shows; a script the client then runs hands its HTML to the app's interface
			shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			java.util.regex.Matcher script = java.util.regex.Pattern.compile("^javascript:window\\.(\\w+)\\.(\\w+)\\((.*)\\);?$")
					.matcher(shadowOf(web).getLastLoadedUrl());
			if (script.find()) { // the script hands on the page's HTML, or one element's (getElementById('...').innerHTML)
				java.util.regex.Matcher id = java.util.regex.Pattern.compile("getElementById\\('([^']*)'\\)").matcher(script.group(3));
				java.util.regex.Matcher element = java.util.regex.Pattern.compile(
						"id=\"" + (id.find() ? id.group(1) : "") + "\"[^>]*>([^<]*)<").matcher(html);
				Object api = shadowOf(web).getJavascriptInterface(script.group(1));
				try {
					java.lang.reflect.Method call = api.getClass().getMethod(script.group(2), String.class);
					call.setAccessible(true);
					call.invoke(api, element.find() ? element.group(1) : "<head>" + html + "</head>");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		settle();
		follow(true);
		focus();
	}

	/** Starts the app as the launcher does, in a new process (its Application created anew), and waits until the screen has settled. */
	public Activity start() throws ReflectiveOperationException {
		newProcess();
		Intent launch = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		mController = Robolectric.buildActivity(launcher, launch).setup();
		settle();
		return mController.get();
	}

	/** After stop(), the app's process starts anew: its Application is created again and its statics are unset. */
	private void newProcess() throws ReflectiveOperationException {
		for (String[] flag : PROCESS_FLAGS) {
			Class.forName(flag[0]).getField(flag[1]).setBoolean(null, false);
		}
		if (mProcessEnded) {
			ReflectionHelpers.setStaticField(com.ralromex.air.internal.SPLoginManager.class, "instance", null);
			mApplication.onCreate();
			mProcessEnded = false;
		}
	}

	// The older music library: its screens, service and receivers started by their intents.

	/** Starts the app's activity that the intent names, as the system does, and waits until the screen has settled. */
	public Activity startActivity(Intent intent) throws ReflectiveOperationException {
		settle();
		ActivityInfo info = mApplication.getPackageManager().resolveActivity(intent, 0).activityInfo;
		mController = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
		settle();
		return mController.get();
	}

	/** Presses and holds the row at that position of a list with a context menu, and picks the menu's item of that title. */
	public void pickFromRowMenu(ListView list, int position, String title) throws ReflectiveOperationException {
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())); // the list keeps the row's menu info
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(list.getContext());
		list.createContextMenu((android.view.ContextMenu) menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				((Activity) list.getContext()).onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
				settle();
				return;
			}
		}
		throw new IllegalStateException("no item " + title + " in the row's menu");
	}

	/** The user picks the picture of that file name in the gallery (another app) that the screen on top asked for. */
	public void pickPicture(String name) {
		Intent asked = mOutside.remove(mOutside.size() - 1);
		android.net.Uri pictures = android.net.Uri.parse("content://media/external/images/media");
		try (android.database.Cursor c = mApplication.getContentResolver().query(pictures, new String[] {"_id"},
				"_display_name = ?", new String[] {name}, null)) {
			c.moveToFirst();
			shadowOf(top()).receiveResult(asked, Activity.RESULT_OK,
					new Intent().setData(android.content.ContentUris.withAppendedId(pictures, c.getLong(0))));
		}
		settle();
	}

	/** Starts the app's service by its intent, as the system does. */
	public void startService(Intent intent) {
		mApplication.startService(intent);
		settle();
	}

	/** Sends the broadcast as the system does: to the one receiver it names, else to the app's receivers in order. */
	public void sendBroadcast(Intent intent) throws ReflectiveOperationException {
		if (intent.getComponent() != null) {
			BroadcastReceiver receiver = Class.forName(intent.getComponent().getClassName())
					.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
			receiver.setPendingResult(ReflectionHelpers.<BroadcastReceiver.PendingResult>callStaticMethod(
					ShadowBroadcastPendingResult.class, "create", ClassParameter.from(int.class, 0),
					ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null),
					ClassParameter.from(boolean.class, true)));
			receiver.onReceive(mApplication, intent);
		} else {
			mApplication.sendOrderedBroadcast(intent, null);
		}
		settle();
	}

	/** The intent of the screen the app opened last, or null. */
	public Intent nextStartedActivity() {
		return shadowOf(mApplication).getNextStartedActivity();
	}

	/** Closes the screen and ends the app's process. */
	public void stop() {
		closeScreens();
		ShadowServiceHost.endProcess();
		mProcessEnded = true;
		settle();
	}

	private void closeScreens() {
		mOpened.add(0, mController);
		controllerOnTop().pause().stop();
		while (!mOpened.isEmpty()) {
			mOpened.remove(mOpened.size() - 1).destroy();
		}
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
			if ((name.startsWith("IntentService[") || name.contains("AsyncTask #") || appWorker(thread))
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
		if (!(top() instanceof FragmentActivity)) {
			return null;
		}
		managers.add(((FragmentActivity) top()).getSupportFragmentManager());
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

	public static List<String> rows(ListView list) {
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

	// Playlists, favourites and folders: the taps on the lists' pages, their menus and dialogs.

	/** Taps the action bar's (or the selection bar's) item of that title. */
	public void tapMenu(String title) {
		for (ActionMenuView bar : shown(top().getWindow().getDecorView(), ActionMenuView.class)) {
			Menu menu = bar.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
					menu.performIdentifierAction(item.getItemId(), 0);
					settle();
					follow(true);
					return;
				}
			}
		}
		throw new IllegalStateException("no menu item " + title);
	}

	/** The titles of the selection bar's items while one shows, its count first; otherwise an empty list. */
	public List<String> selectionBar() {
		List<String> items = new ArrayList<>();
		for (ActionBarContextView bar : shown(top().getWindow().getDecorView(), ActionBarContextView.class)) {
			items.add(String.valueOf(bar.getTitle()));
			Menu menu = find(bar, ActionMenuView.class).getMenu();
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					items.add(String.valueOf(menu.getItem(i).getTitle()));
				}
			}
		}
		return items;
	}

	/** Turns the device: the screen on top is made anew from its saved state. */
	public void turn() {
		controllerOnTop().recreate();
		settle();
	}

	/** Taps the link on the words in the text view of that id. */
	public void tapLink(int id, String words) {
		TextView view = (TextView) top().findViewById(id);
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

	// The SP social SDK (com.ralromex.air): its screens are started by the host app's code (README's example).

	/** Starts the activity that the app last asked the system to start, and waits until its screen has settled. */
	public Activity startNext() throws ReflectiveOperationException {
		Intent intent = shadowOf(mApplication).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		boolean newProcess = mProcessEnded;
		newProcess();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (mController == null || newProcess) {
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

	/**
	 * Taps the link on these words (or to this address, on a page the local server does not serve) in the web page
	 * the top window shows: the WebView asks its client first.
	 */
	public void tapWebLink(String words) throws java.io.IOException {
		WebView web = shown(topWindow(), WebView.class).get(0);
		String address = words;
		if (!words.contains("://")) {
			String page = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(),
					java.nio.charset.StandardCharsets.UTF_8);
			java.util.regex.Matcher link = java.util.regex.Pattern.compile(
					"<a href=\"([^\"]*)\">" + java.util.regex.Pattern.quote(words) + "</a>").matcher(page);
			if (!link.find()) {
				throw new IllegalStateException("no link " + words + " in " + page);
			}
			address = link.group(1);
		}
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, address)) {
			web.loadUrl(address);
		}
		follow(true);
		focus();
	}

	// The older version's social part (com.torbezo.zimly.sns): screens started for a result, and the sign-in pages.

	/** Taps the view of the top window with this id (a button that shows no text). */
	public void tapId(int id) {
		topWindow().findViewById(id).performClick();
		settle();
		focus();
	}

	/** Gives the activity's window the focus as a device does: it has it while no dialog or menu covers it. */
	private void focus() {
		if (top() != null && top().getClass().getName().startsWith("com.ralromex.air.")) {
			settleDelayed(); // the SP SDK's screens do their work in delayed messages
		} else {
			settle();
		}
		if (top() == null || top().isDestroyed()) {
			return; // the last screen has closed: no window takes the focus
		}
		boolean focused = topWindow() == top().getWindow().getDecorView();
		if (focused != mActivityFocused) {
			mActivityFocused = focused;
			controllerOnTop().windowFocusChanged(focused);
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

	/**
	 * A plain worker thread of the app: the SP SDK's (they reach the SP API and the sign-in services) or the caption
	 * parser's; not the main thread, whose stack holds the SDK's own tests.
	 */
	private static boolean appWorker(Thread thread) {
		if (thread == Thread.currentThread()) {
			return false;
		}
		StackTraceElement[] stack = thread.getStackTrace();
		if (stack.length == 0) { // a plain thread just started, not yet running its code
			return thread.getName().startsWith("Thread-");
		}
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().startsWith("com.ralromex.air.") || frame.getClassName().startsWith("com.tortetro.util.")
					|| frame.getClassName().startsWith("lib.zimly.cloud.video.caption.")) {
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

	// Local music: the Audio page's tabs and rows, the buttons on the screen on top, the media keys,
	// the screen going off, the headset, the notification's and the home-screen widget's buttons.

	/** Taps the row of the list on screen that shows the text. */
	public void tapRow(String text) {
		ListView list = listOnScreen();
		list.performItemClick(null, rowPosition(list, text), 0);
		settle();
		follow(true);
	}

	/** Taps the tab of that name on the screen on top. */
	public void tapTab(String name) {
		TabWidget tabs = find(top().getWindow().getDecorView(), TabWidget.class);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (texts(tabs.getChildTabViewAt(i)).equals(name)) {
				tabs.getChildTabViewAt(i).performClick();
				settle();
				follow(true);
				return;
			}
		}
		throw new IllegalStateException("no tab " + name);
	}

	/** The subtitle of the action bar of the screen on top. */
	public String subtitle() {
		return String.valueOf(((AppCompatActivity) top()).getSupportActionBar().getSubtitle());
	}

	/** The position of the progress bar (or seek bar) of that id on the screen on top. */
	public int progress(int id) {
		return ((ProgressBar) top().findViewById(id)).getProgress();
	}

	/** The rows of the list of that id on the screen on top (the lyrics' lines). */
	public List<String> lines(int id) {
		return rows((ListView) top().findViewById(id));
	}

	/** Slides the thumb of the seek bar of that id to that share of its length. */
	public void slide(int id, float share) {
		View bar = top().findViewById(id);
		float y = bar.getHeight() / 2f;
		float to = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		drag(bar, bar.getPaddingLeft(), y, to, y);
	}

	/** Swipes a finger down the whole screen on top. */
	public void swipeDown() {
		View screen = top().getWindow().getDecorView();
		drag(screen, screen.getWidth() / 2f, screen.getHeight() * 0.1f, screen.getWidth() / 2f, screen.getHeight() * 0.9f);
	}

	/** Presses a media key (a headset's or a keyboard's) and holds it down that long. */
	public void pressMediaKey(int keyCode, long holdMillis) {
		sendMediaKey(KeyEvent.ACTION_DOWN, keyCode);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		sendMediaKey(KeyEvent.ACTION_UP, keyCode);
	}

	/** The screen goes off. */
	public void screenOff() {
		mApplication.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		follow(true);
	}

	/** The headset is pulled out. */
	public void unplugHeadset() {
		mApplication.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		settle();
		follow(true);
	}

	/**
	 * The texts of the app's notifications, each joined by " — ", as the shade shows them: the newest first, each
	 * by its large view, or a plain one by its title and text.
	 */
	public List<String> notifications() {
		List<String> texts = new ArrayList<>();
		for (Notification notification : shade()) {
			texts.add(texts(notificationView(notification)));
		}
		return texts;
	}

	/** Taps the button of that id on the app's notification that shows one. */
	public void tapNotification(int id) {
		for (Notification notification : shade()) {
			View button = notificationView(notification).findViewById(id);
			if (button != null) {
				button.performClick();
				settle();
				follow(true);
				return;
			}
		}
		throw new IllegalStateException("no notification with the button " + id);
	}

	/** Puts the app's home-screen widget on the home screen; gives its id. */
	public int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = shadowOf(AppWidgetManager.getInstance(mApplication)).createWidget(provider, layout);
		settle();
		return id;
	}

	/** The texts the widget shows. */
	public String widget(int widgetId) {
		return texts(shadowOf(AppWidgetManager.getInstance(mApplication)).getViewFor(widgetId));
	}

	/** Taps the view of that id on the widget. */
	public void tapWidget(int widgetId, int id) {
		shadowOf(AppWidgetManager.getInstance(mApplication)).getViewFor(widgetId).findViewById(id).performClick();
		settle();
		follow(true);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Notification> shade() {
		List<Notification> shade = new ArrayList<>(shadowOf(notificationManager()).getAllNotifications());
		shade.sort((a, b) -> Long.compare(b.when, a.when));
		return shade;
	}

	private View notificationView(Notification notification) {
		RemoteViews views = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
		if (views != null) {
			return views.apply(mApplication, new FrameLayout(mApplication));
		}
		android.widget.LinearLayout plain = new android.widget.LinearLayout(mApplication);
		for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
			TextView line = new TextView(mApplication);
			line.setText(notification.extras.getCharSequence(key));
			plain.addView(line);
		}
		return plain;
	}

	private void sendMediaKey(int action, int keyCode) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(mApplication.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
		mApplication.sendOrderedBroadcast(intent, null);
		settle();
		follow(true);
	}

	/** A finger's drag on the view, in ten moves 10 ms apart; then the screen draws itself again. */
	private void drag(View view, float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
		View screen = top().getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888)));
		settle();
		follow(true);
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

	// Local video: the rows and controls a user taps, a finger dragged across the screen, the headset's key.

	/** Taps the row that shows the text and presses the back key at once, before the screen it opened has loaded. */
	public void tapAndBackAtOnce(String text) {
		press(text);
		follow(false);
		back();
	}

	/** Presses and holds the row that starts with the text. */
	public void longPressRow(String text) {
		ListView list = listOnScreen();
		int i = rowPosition(list, text);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		settle();
		follow(true);
	}

	/** Taps the overflow (more) button of the row on screen that starts with the text. */
	public void tapRowOverflow(String text) {
		ListView list = listOnScreen();
		list.getChildAt(rowPosition(list, text) - list.getFirstVisiblePosition()).findViewById(R.id.more).performClick();
		settle();
	}

	/** Whether the row that starts with the text shows the view (a mark such as the caption mark). */
	public boolean rowShows(String text, int viewId) {
		ListView list = listOnScreen();
		return list.getAdapter().getView(rowPosition(list, text), null, list).findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	/** The text the view of the screen on top shows, or null when it is not shown. */
	public String text(int viewId) {
		View view = top().findViewById(viewId);
		return view != null && view.isShown() ? ((TextView) view).getText().toString().trim() : null;
	}

	/** Whether the view of the screen on top is shown. */
	public boolean shows(int viewId) {
		View view = top().findViewById(viewId);
		return view != null && view.isShown();
	}

	/** Whether the system's bars show over the screen on top: neither its window nor a view of it asks for full screen. */
	public boolean systemBarsShown() {
		Window window = top().getWindow();
		if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			return false;
		}
		for (View view : shown(window.getDecorView(), View.class)) {
			if ((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Taps the view of the screen on top: a finger down on its middle and up again. */
	public void tap(int viewId) {
		View view = reached(top().getWindow().getDecorView(), viewId);
		if (view == null || !view.isShown()) {
			throw new IllegalStateException("not on screen: " + top().getResources().getResourceEntryName(viewId));
		}
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		settle();
		follow(true);
	}

	/** The shown view with this id that a finger reaches: of several (a fragment added twice), the one drawn last. */
	private static View reached(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = reached(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return view.getId() == id ? view : null;
	}

	private View mFingerOn;
	private float mFingerX, mFingerY;
	private long mFingerDown;

	/** A finger goes down on the middle of the view, rests there a moment and moves sideways by dx pixels. */
	public void touchAndSlide(int viewId, float dx) {
		View view = top().findViewById(viewId);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(300);
		for (int i = 1; i <= 4; i++) {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
			idle(20);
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
		press(text);
		follow(true);
		focus();
	}

	private void press(String text) {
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
	}

	/** The swipe from the screen's left edge: the drawer opens. */
	public void openDrawer() {
		View drawer = activity().findViewById(R.id.left_drawer);
		((DrawerLayout) drawer.getParent()).openDrawer(drawer, false);
		settle();
	}

	/**
	 * The device's network becomes one of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), and says so in its
	 * sticky broadcast, which a receiver registered later hears at once.
	 */
	public void network(int type) {
		connect(type);
		settle();
	}

	/** The network and its sticky broadcast, without running the app meanwhile (a new device's start). */
	private void connect(int type) {
		ConnectivityManager manager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
		mApplication.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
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

	/** The user waits: the seconds pass on the device's clock (media plays on, timers run out). */
	public void pass(int seconds) {
		idle(seconds * 1000L);
	}

	private void idle(long millis) {
		for (long step = 0; step < millis; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
			ShadowZCore.eventsDelivered(); // what the library reported meanwhile reaches the app before the clock moves on
		}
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

	/** The back key: the SP dialog on top, else the screen on top, closes. */
	public void back() {
		List<Dialog> dialogs = openDialogs();
		if (!dialogs.isEmpty() && dialogs.get(dialogs.size() - 1) instanceof com.ralromex.air.internal.dialog.SPAbsDialog) {
			dialogs.get(dialogs.size() - 1).onBackPressed();
			focus();
			return;
		}
		top().onBackPressed();
		settle();
		follow(true);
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
		List<WebView> views = shown(topWindow(), WebView.class);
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
					// a header's or footer's own button ("Buy", "More") takes the tap, else the list's item click
					boolean own = i < list.getHeaderViewsCount() || i >= adapter.getCount() - list.getFooterViewsCount();
					View button = own ? withText(row, text) : null;
					if (button != null) {
						button.performClick();
					} else if (row.hasOnClickListeners()) { // a row that takes its own taps (the list's item click never fires)
						row.performClick();
					} else {
						list.performItemClick(row, i, adapter.getItemId(i));
					}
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

	// The older widgets' settings: a colour palette's cells.

	/** Taps the cell at that position of the grid in the top window (a colour palette). */
	public void tapCell(int position) {
		android.widget.GridView grid = find(topWindow(), android.widget.GridView.class);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
		focus();
	}

	/**
	 * Opens the screens the app started (the one below pauses and stops; Play services answers its own), drawn or
	 * only just resumed, or hands the intent to a single-top screen already on top (onNewIntent), and closes the
	 * finished one on top, handing its result to the one below.
	 */
	private void follow(boolean drawn) {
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
			if (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && info.activityInfo.name.equals(top().getClass().getName())) {
				controllerOnTop().newIntent(next); // a single-top screen on top takes the intent itself
				settle();
				continue;
			}
			controllerOnTop().pause().stop();
			try {
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), next);
				mOpened.add(drawn ? screen.setup() : screen.create().start().postCreate(null).resume());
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
			follow(drawn);
		} else if (mOpened.isEmpty() && activity().isFinishing() && !activity().isDestroyed()) {
			mController.pause().stop().destroy();
			settle();
		}
	}

	// The older settings, tab order and quit: a list row dragged to another place; the app ending its own
	// process (System.exit), which ends the app's process, not the host's.

	/** A finger goes down on the row of the list on top that shows the text, moves onto the row that shows the other, and lifts. */
	public void dragRow(String from, String to) {
		ListView list = shown(top().getWindow().getDecorView(), ListView.class).get(0);
		float x = list.getWidth() / 2f, y = rowMiddle(list, from), end = rowMiddle(list, to);
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
		settle();
	}

	private static float rowMiddle(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (showsText(list.getChildAt(i), text)) {
				return (list.getChildAt(i).getTop() + list.getChildAt(i).getBottom()) / 2f;
			}
		}
		throw new IllegalStateException("no row shows \"" + text + "\"");
	}

	/**
	 * Waits up to the seconds for the app to end its own process; when it has, the device closes the app's screens and
	 * services as the process goes (see stop()). True if it did.
	 */
	public boolean processEnds(int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !AppExit.sExited && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		if (!AppExit.sExited) {
			return false;
		}
		AppExit.sExited = false;
		stop();
		return true;
	}

	/**
	 * The device's side of System.exit: a call from the app's code (a class the Robolectric sandbox loaded) ends the
	 * app's thread there and marks its process ended; other callers (the test runner) exit as usual.
	 */
	private static final class AppExit extends SecurityManager {
		static volatile boolean sExited;

		@SuppressWarnings("removal")
		static synchronized void install() {
			if (!(System.getSecurityManager() instanceof AppExit)) {
				System.setSecurityManager(new AppExit());
			}
		}

		/**
		 * Every permission is granted here, whatever it is. The JDK's own SecurityManager instead
		 * checks it with the access controller and throws a SecurityException when the policy
		 * refuses it.
		 */
		@Override
		public void checkPermission(java.security.Permission permission) {
		}

		/**
		 * The context form grants everything too. In the JDK's SecurityManager, this form throws a
		 * SecurityException unless the context is an AccessControlContext that grants the
		 * permission.
		 */
		@Override
		public void checkPermission(java.security.Permission permission, Object context) {
		}

		/**
		 * The JDK's SecurityManager checks the exitVM permission and throws a SecurityException if
		 * it is refused. Here, an exit requested by any class that a Robolectric sandbox class
		 * loader loaded is answered with ThreadDeath instead, so Runtime.exit never halts the JVM
		 * for the app's code. Any other caller passes with no check at all.
		 */
		@Override
		public void checkExit(int status) {
			for (Class<?> caller : getClassContext()) {
				if (caller != AppExit.class && caller.getClassLoader() != null && caller.getClassLoader().getClass().getName().startsWith("org.robolectric.")) {
					sExited = true;
					throw new ThreadDeath();
				}
			}
		}
	}

	private ActivityController<? extends Activity> controllerOnTop() {
		return mOpened.isEmpty() ? mController : mOpened.get(mOpened.size() - 1);
	}

	// --- Remote playback, downloads and the cache: the PC server signed in before, the row's overflow menu, the
	// download page's progress, the PC's transfers and the device's network going away ---

	/**
	 * A user who signed in to the PC server on the folder with its PIN in an earlier run: the app signs in through
	 * the relay as its PIN screen does and saves the connection, which its next start takes up. Gives the PC server.
	 */
	public PcServer signedInToPc(File folder) throws org.json.JSONException {
		PcServer pc = new PcServer(folder);
		String pin = mServer.handler(Relay.class).register(pc, null);
		String token = new org.json.JSONObject(com.tortetro.zimly.network.RendezConnector.authenticateWithPin(
				com.tortetro.zimly.App.sDeviceId, pin, null)).getString("authToken");
		List<com.tortetro.zimly.ui.connection.Server> servers = new ArrayList<>();
		com.tortetro.zimly.network.RendezConnector.getStreamingServers(token, servers);
		mApplication.getSharedPreferences(com.tortetro.zimly.data.DataService.class.getName(), Context.MODE_PRIVATE).edit()
				.putString(com.tortetro.zimly.ui.connection.ConnectionInfo.class.getName(),
						new com.tortetro.zimly.ui.connection.ConnectionInfo(pin, token, null, 0, servers.get(0)).toString())
				.commit();
		return pc;
	}

	/**
	 * The returning user's start with the PC server on the folder signed in (signedInToPc), on Wi-Fi: the first-start
	 * tip is ticked away and so is the cast device found meanwhile. Gives the PC server.
	 */
	public PcServer startWithPc(File folder) throws Exception {
		PcServer pc = signedInToPc(folder);
		start();
		tickDialogBox();
		pass(2);
		closeDialogs();
		return pc;
	}

	/** Taps the overflow (more) button of the list row on screen that shows the text, then the menu item. */
	public void overflow(String row, String item) {
		rowView(row).findViewById(R.id.more).performClick();
		settle();
		tap(item);
	}

	/** The items of the overflow menu of the row that shows the text (the menu is closed again). */
	public List<String> overflowItems(String row) {
		rowView(row).findViewById(R.id.more).performClick();
		settle();
		List<String> items = listRows();
		shadowOf(mApplication).getLatestPopupWindow().dismiss();
		settle();
		return items;
	}

	/** The progress (0..100) that the row on screen showing the text shows. */
	public int progress(String row) {
		return find(rowView(row), android.widget.ProgressBar.class).getProgress();
	}

	/** The user waits while the PC's transfers run, until each is done or waits on the PC's stalled link. */
	public void waitForPc() {
		long deadline = System.currentTimeMillis() + 20000;
		do {
			settle();
		} while (!ShadowZCore.transfersQuiet() && System.currentTimeMillis() < deadline);
		settle();
	}

	/** The device loses its network (Wi-Fi and mobile off), and says so in its sticky broadcast. */
	public void networkOff() {
		ConnectivityManager manager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		mApplication.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		settle();
		settle();
	}

	/** The device's storage counts as low (the library's mark) while less than that many bytes are free. */
	public void lowStorageBelow(long bytes) {
		PcCache.sLowStorage = bytes;
	}

	/** Taps the notification that shows that text (as notifications() gives it): what it opens comes up. */
	public void tapNotification(String text) throws android.app.PendingIntent.CanceledException {
		for (Notification notification : shade()) {
			if (text.equals(texts(notificationView(notification)))) {
				notification.contentIntent.send();
				settle();
				follow(true);
				focus();
				return;
			}
		}
		throw new IllegalStateException("no notification \"" + text + "\": " + notifications());
	}

	/** The address of the video that the screen on top's video view was given, or null. */
	public String videoAddress() {
		List<android.widget.VideoView> views = shown(top().getWindow().getDecorView(), android.widget.VideoView.class);
		// the framework's own VideoView keeps it (ShadowDeviceVideoView stands in for Robolectric's recording shadow)
		return views.isEmpty() ? null : String.valueOf(ReflectionHelpers.<android.net.Uri>getField(views.get(0), "mUri"));
	}

	/** The seek bar on top: its position, the part buffered (secondary progress) and its end. */
	public int[] seekBar() {
		android.widget.SeekBar bar = shown(top().getWindow().getDecorView(), android.widget.SeekBar.class).get(0);
		return new int[] {bar.getProgress(), bar.getSecondaryProgress(), bar.getMax()};
	}

	// --- Casting: the action bar's cast button, the device's keys, and what the cast device shows ---

	/** Taps the button on the screen on top that is labelled so for the blind (content description), such as the cast button. */
	public void tapLabelled(String description) {
		for (View view : shown(top().getWindow().getDecorView(), View.class)) {
			if (description.equals(String.valueOf(view.getContentDescription()))) {
				view.performClick();
				settle();
				focus();
				return;
			}
		}
		throw new IllegalStateException("nothing on screen is labelled \"" + description + "\"");
	}

	/**
	 * The user leaves the app (its screens close) and the system later ends its process: the services hear nothing of
	 * it, and those that asked to be started again (START_STICKY) are, in a new process, with no intent.
	 */
	public void leaveAndLoseTheProcess() {
		closeScreens();
		List<android.content.ComponentName> sticky = ShadowServiceHost.killProcess();
		// the process's media router goes with it
		ReflectionHelpers.setStaticField(android.support.v7.media.MediaRouter.class, "sInstance", null);
		mApplication.onCreate();
		for (android.content.ComponentName service : sticky) {
			ShadowServiceHost.restart(service);
		}
		waitForPc(); // the new process's library has reported to the app
	}

	/** Presses a key of the device (a volume key, say) on the screen on top; a volume key it leaves to the system turns the music's volume a step. */
	public void pressKey(int keyCode) {
		if (!top().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			((android.media.AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					android.media.AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP
							? android.media.AudioManager.ADJUST_RAISE : android.media.AudioManager.ADJUST_LOWER, 0);
		}
		top().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	/** Another phone casts to the cast device: the media it plays starts anew, from that phone. */
	public void anotherPhoneCasts() throws org.json.JSONException {
		com.google.android.gms.cast.RemoteMediaPlayer media = new com.google.android.gms.cast.RemoteMediaPlayer();
		media.load(null, new com.google.android.gms.cast.MediaInfo.Builder(media.getMediaInfo().getContentId())
				.setCustomData(new org.json.JSONObject().put("deviceId", "another phone")).build(), true, 0);
		settle();
		follow(true);
	}

	/**
	 * What the cast device on this machine shows: its receiver app's status ("" while none runs), then the stream it
	 * was given, the captions' address, its state and position (mm:ss), its volume in percent, and the settings its
	 * app was sent (JSON), if any.
	 */
	public String castDevice() {
		String app = com.google.android.gms.cast.Cast.CastApi.getApplicationStatus(null);
		com.google.android.gms.cast.RemoteMediaPlayer media = new com.google.android.gms.cast.RemoteMediaPlayer();
		com.google.android.gms.cast.MediaStatus status = media.getMediaStatus();
		if (app == null || status == null) {
			return app == null ? "" : app;
		}
		long seconds = media.getApproximateStreamPosition() / 1000;
		Object sent = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"com.google.android.gms.cast.Cast$CastClient"), "sSettings");
		String settings = sent.toString().equals("{}") ? "" : " — " + sent;
		return String.join(" — ", app, media.getMediaInfo().getContentId(),
				media.getMediaInfo().getCustomData().optString("caption"),
				new String[] {"", "idle", "playing", "paused", "buffering"}[status.getPlayerState()]
						+ String.format(" %02d:%02d", seconds / 60, seconds % 60),
				Math.round(com.google.android.gms.cast.Cast.CastApi.getVolume(null) * 100) + "%")
				+ settings;
	}

	// --- The SP player: the user leaves the screen on top and comes back to it ---

	/**
	 * The user leaves the screen on top for the home screen and comes back after the seconds: it stops (its state
	 * saved) and starts again, its window's surfaces made anew.
	 */
	public void leaveAndComeBack(int seconds) {
		List<android.view.SurfaceView> surfaces = shown(top().getWindow().getDecorView(), android.view.SurfaceView.class);
		controllerOnTop().pause().windowFocusChanged(false).stop().saveInstanceState(new Bundle());
		mActivityFocused = false;
		pass(seconds);
		controllerOnTop().restart().resume().postResume();
		for (android.view.SurfaceView surface : surfaces) {
			for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(surface.getHolder());
			}
		}
		focus();
	}

	/** The shown row of the list on screen that shows the text. */
	private View rowView(String text) {
		ListView list = listOnScreen();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (showsText(list.getChildAt(i), text) || texts(list.getChildAt(i)).equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new IllegalStateException("no row shows \"" + text + "\": " + rows());
	}
}
