// Stand-in (host side) for the device that runs the app, shared by the start command (Launch) and the
// tests: its media provider holds a folder of audio and video files, the launcher starts the app's
// launcher activity in a new process, and the screen is read back as a user sees it (title, drawer
// pages, the rows of the list on screen or its empty-list message, the dialog shown).
package com.tortetro.zimly.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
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

import com.torbezo.zimly.App;
import com.torbezo.zimly.R;

import lib.zimly.cloud.SharedPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

public class ZimlyHost {
	/** The launcher activity's process-wide flags ("shown once per process"), cleared as a new process clears them. */
	private static final String[][] PROCESS_FLAGS = {
		{"com.tortetro.zimly.ui.HomeActivity$TipDialog", "sAlerted"},
		{"com.tortetro.zimly.ui.HomeActivity$NetworkAlertDialog", "sAlerted"}};

	private final Application mApplication = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> mController;

	/** The device, its media provider filled from the files of the folder. */
	public ZimlyHost(File mediaFolder) {
		System.setProperty(MediaProvider.SETTING, mediaFolder.getAbsolutePath());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new device's process: no preferences cached from another, nothing playing.
		ReflectionHelpers.setStaticField(SharedPreferenceManager.class, "instance", null);
		App.isAudioPlaying = false;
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

	// The older music library (issue 14): its screens, service and receivers started by their intents.

	/** Starts the app's activity that the intent names, as the system does, and waits until the screen has settled. */
	public Activity startActivity(Intent intent) throws ReflectiveOperationException {
		settle();
		ActivityInfo info = mApplication.getPackageManager().resolveActivity(intent, 0).activityInfo;
		mController = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
		settle();
		return mController.get();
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
