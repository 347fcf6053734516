/*
 * Runs the connection settings screen as a preference list inside a parent ActionBarActivity,
 * where the user signs in by PIN, Facebook, Google or tour, turns the current connection on or
 * off, reconnects to a saved PIN, or asks for a link by email. Each sign-in goes through an Auth
 * object whose callback ends in bindServer. Saved-PIN reconnects go through a ConnectTask, which
 * also ends in bindServer. bindServer hands a new RemoteDataConnector to the DataService and
 * redraws the status and history sections. The DataService and the current ConnectionInfo arrive
 * through onServiceConnected, and the views are filled only from there. A progress dialog brackets
 * every attempt, and show or dismiss requests made while paused are replayed in onResume.
 */
package com.tortetro.zimly.ui.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.torbezo.zimly.R;
import com.tortetro.zimly.App;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.network.ApiConnector;
import com.tortetro.zimly.network.RendezConnector;
import com.tortetro.zimly.ui.common.ProgressDialogFragment;
import com.tortetro.zimly.ui.common.WrapperActivity;
import com.tortetro.zimly.ui.connection.auth.Auth;
import com.tortetro.zimly.ui.connection.auth.FacebookAuth;
import com.tortetro.zimly.ui.connection.auth.GoogleAuth;
import com.tortetro.zimly.ui.connection.auth.PinAuth;
import com.tortetro.zimly.ui.connection.auth.TourAuth;

import java.util.ArrayList;

import lib.zimly.cloud.nativeclass.IpInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Name of the SharedPreferences file behind the preference XML. setDefaultValues and
	 * setSharedPreferencesName both use it, so defaults and stored values land in one file.
	 */
	public static final String SHARED_PREFERENCES_NAME = "connection_preferences";

	private static final String KEY_PIN_LOGIN = "account_pin";
	private static final String KEY_FACEBOOK_LOGIN = "account_facebook";
	private static final String KEY_GOOGLE_LOGIN = "account_google";
    private static final String KEY_TOUR_LOGIN = "account_tour";
	public static final String KEY_CURRENT = "status_current";
	public static final String KEY_STATUS_MORE = "status_more";
	public static final String KEY_FIRST_VIEW = "KEY_FIRST_VIEW";
	public static final String KEY_APP_VERSION = "application_version";
	public static final String KEY_EMAIL_SEND = "application_email_send";

	/**
	 * History rows are keyed KEY_HISTORY_ITEM plus the entry's index in mPinHistorys, such as
	 * "history_item2". onPreferenceClick and onWidgetClick parse that index back out of the key.
	 */
	public static final String KEY_HISTORY_NOTHING = "history_nothing";
	public static final String KEY_HISTORY_ITEM = "history_item";
	public static final String KEY_HISTORY_MORE = "history_more";


	/**
	 * The hosting parent activity. Toasts, auth flows, dialog fragments and the sub-screens all go
	 * through it.
	 */
	private ActionBarActivity mActivity;
	private DataService mDataService;
    private ConnectionInfo mConnectionInfo;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Saved PIN entries in stored order. Row keys carry their positions, so the list must not be
	 * reordered between drawing the rows and handling a click.
	 */
	private ArrayList<PinInfo> mPinHistorys;

    private Auth mAuth;

	private ProgressDialogFragment mProgressDialog;
	/**
	 * Set when showProgress or dismissProgress is called while paused; onResume replays the
	 * request.
	 */
	private boolean hasPendingCancelDialogRequest = false;
	private boolean hasPendingShowDialogRequest = false;
	private boolean isResumed;

    private UiLifecycleHelper uiHelper;

	/**
	 * Redraws the status row from the cached mConnectionInfo. It does not re-read the connection
	 * from the service.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (DataService.ACTION_DATA_CHANGED.equals(action)) {
                setCurrentStatus(mConnectionInfo);
			}
		}
	};

    /**
     * Results count only while the progress dialog exists and was not cancelled, so a late result
     * after the user cancels is dropped. Code -1 toasts a failure. Code -3 offers the email
     * dialog, but only while resumed. Code 1 binds the server and is the only case that returns
     * true. Any other code just closes the progress dialog.
     */
    private final Auth.Callback mAuthCallback = new Auth.Callback() {

        @Override
        public boolean onResult(int result, ConnectionInfo connectionInfo) {
            boolean state = false;
            if (mProgressDialog != null && !mProgressDialog.isCancelled()) {
                dismissProgress();

                switch (result) {
                    case -1:
                        Toast.makeText(mActivity, R.string.connection_message_auth_fail, Toast.LENGTH_SHORT).show();

                        break;

                    case -3:
                        if (isResumed) {
                            EmailSendDialog dialog = new EmailSendDialog();
                            dialog.show(mActivity.getSupportFragmentManager(), EmailSendDialog.class.getName());
                        }
                        Toast.makeText(mActivity, R.string.connection_message_no_server, Toast.LENGTH_SHORT).show();

                        break;
                    case 1:
                        bindServer(connectionInfo);

                        state = true;
                        break;
                }
            }

            return state;
        }
    };

    /**
     * Session status callback handed to UiLifecycleHelper. The helper receives every lifecycle
     * call below, from onCreate through onDestroy.
     */
    private Session.StatusCallback fbCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
            }

        }
    };

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The activity must be embedded in an ActionBarActivity, or this cast throws.
        mActivity = (ActionBarActivity)getParent();

		// One cancellable dialog instance is reused for every attempt. The callbacks read its
		// isCancelled flag to decide whether a result still matters.
		Bundle args = new Bundle();
		args.putBoolean(ProgressDialogFragment.PARAM_CANCEL_ENABLED, true);
		args.putString(ProgressDialogFragment.PARAM_MESSAGE,
				getString(R.string.connection_dialog_progress));
		mProgressDialog = ProgressDialogFragment.newInstance(args);

        uiHelper = new UiLifecycleHelper(this, fbCallback);
        uiHelper.onCreate(savedInstanceState);

		// With readAgain false, the XML defaults are written only the first time, so values the
		// user already stored stay.
		PreferenceManager.setDefaultValues(mActivity, SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE, R.xml.preferences_connection, false);
		getPreferenceManager().setSharedPreferencesName(SHARED_PREFERENCES_NAME);
		addPreferencesFromResource(R.xml.preferences_connection);

		findPreference(KEY_PIN_LOGIN).setOnPreferenceClickListener(this);
		findPreference(KEY_FACEBOOK_LOGIN).setOnPreferenceClickListener(this);
		findPreference(KEY_GOOGLE_LOGIN).setOnPreferenceClickListener(this);
        findPreference(KEY_TOUR_LOGIN).setOnPreferenceClickListener(this);
		findPreference(KEY_CURRENT).setOnPreferenceClickListener(this);
		findPreference(KEY_EMAIL_SEND).setOnPreferenceClickListener(this);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(DataService.ACTION_DATA_CHANGED);

		// Registered here and unregistered only in onDestroy, so data-change broadcasts still
		// redraw the status row while paused.
		mLocalBroadcastManager.registerReceiver(mReceiver, itFilter);
	}

	/**
	 * Stores the service and reads the current connection from its remote connector, if one
	 * exists. initViews depends on mDataService, so it runs only after this. When no connector
	 * exists, mConnectionInfo keeps its earlier value.
	 */
	protected void onServiceConnected (DataService dataService) {
		mDataService = dataService;
        RemoteDataConnector rdc = (RemoteDataConnector) mDataService.getDataConnector(RemoteDataConnector.class.getName());
        if (rdc != null) {
            mConnectionInfo = rdc.getConnectionInfo();
        }

		initViews();
	}

	@Override
	protected void onStart () {
		super.onStart();
		Analytics.sendPageView(Screen.CONNECTION);
	}

	@Override
	public void onResume () {
		super.onResume();

        uiHelper.onResume();

		isResumed = true;

		// Cancel is checked before show, and only one pending request is replayed per resume.
		if (hasPendingCancelDialogRequest) {
			dismissProgress();
		} else if (hasPendingShowDialogRequest) {
			showProgress();
		}


		// The history is re-read on every resume, so entries saved to that preference file while
		// away show up. It must be loaded before setHistory, which reads mPinHistorys.
		mPinHistorys = getPinHistorys();

		setHistory(mConnectionInfo);
	}

	@Override
	public void onPause () {
		super.onPause();

        uiHelper.onPause();

		isResumed = false;
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();

        uiHelper.onDestroy();
        uiHelper = null;

		mProgressDialog = null;

		if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        uiHelper.onSaveInstanceState(outState);
    }

	/**
	 * Reads a JSON array string stored under PinInfo's class name, in a preference file named
	 * after PinLoginFragment. A missing key or malformed JSON ends in a caught exception. The
	 * result is then empty, or holds only the entries parsed before the failure.
	 */
	private ArrayList<PinInfo> getPinHistorys () {
		ArrayList<PinInfo> history = new ArrayList<PinInfo>();
		SharedPreferences sp = getSharedPreferences(PinLoginFragment.class.getName(), Context.MODE_PRIVATE);
		try {
			String strPinInfos = sp.getString(PinInfo.class.getName(), null);
			JSONArray jRoot = new JSONArray(strPinInfos);

			for (int i = 0,length = jRoot.length();i < length;i++) {
                history.add(new PinInfo(jRoot.getJSONObject(i)));
			}
		} catch (NullPointerException | JSONException e) {
		}
		return history;
	}

    /**
     * A debuggable build, detected by FLAG_DEBUGGABLE, shows the version plus the local server
     * address. Tapping that row re-requests the server IP info and redraws the summary. A release
     * build shows only versionName.
     */
    private void initViews () {
        ApplicationInfo applicationInfo = getApplicationInfo();
        assert applicationInfo != null;
        boolean debuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        Preference preference = findPreference(KEY_APP_VERSION);
        assert preference != null;
        String version;
        if (debuggable) {
            version = getDebugVersion();
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (mConnectionInfo != null) {
                        // The summary is rebuilt right after the request, from whatever
                        // DataService.getLocalIp returns at that moment.
                        mDataService.retrieveServerIpInfo();
                        preference.setSummary(getDebugVersion());
                    }
                    return true;
                }
            });
        } else {
            version = getVersion();
        }
        preference.setSummary(version);

        setCurrentStatus(mConnectionInfo);

        setHistory(mConnectionInfo);
    }

    /**
     * Returns the package's versionName, or an empty string if the package lookup fails.
     */
    private String getVersion () {
        String version = "";
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            assert packageName != null;
            assert packageManager != null;
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * resultCode 0 gives "ip:port". Any other code, such as 2, gives "no local server(2)", and a
     * null IpInfo gives "no local server(null)". The version and that text are joined with a
     * newline.
     */
    private String getDebugVersion () {
        IpInfo localIp = DataService.getLocalIp() ;
        String serverLocalIp;
        if (localIp != null) {
            if (localIp.resultCode == 0) {
                serverLocalIp = localIp.ip + ":" + localIp.port;
            } else {
                serverLocalIp = "no local server(" + localIp.resultCode + ")";
            }
        } else {
            serverLocalIp = "no local server(null)";
        }

        return getVersion() + " (prd-relay.example)\nserverLocalIp: " + serverLocalIp;
    }

    /**
     * A null connection only unchecks the row, keeping the earlier title, summary and icon. An
     * offline server gets "(offline)" appended and its row disabled, so it can't be toggled. The
     * checkbox mirrors connectionInfo.enable.
     */
    private void setCurrentStatus (ConnectionInfo connectionInfo) {
        CheckBoxPreference current = (CheckBoxPreference)findPreference(KEY_CURRENT);
        if (connectionInfo == null) {
            current.setChecked(false);
        } else {
            current.setTitle(connectionInfo.account);
            String summary = connectionInfo.server.name;
            if (!connectionInfo.isOnline) {
                summary += "(offline)";
            }
            current.setSummary(summary);

            current.setEnabled(connectionInfo.isOnline);
            current.setChecked(connectionInfo.enable);

            // Preference.setIcon exists only from API 11, so older devices get no icon.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // connection type: 0 pin, 1 facebook, 2 google, 3 tour
                switch (connectionInfo.type) {
                    case 0:
                        current.setIcon(R.drawable.ic_connection_pin);
                        break;
                    case 1:
                        current.setIcon(R.drawable.ic_connection_fb);
                        break;
                    case 2:
                        current.setIcon(R.drawable.ic_connection_gg);
                        break;
                    case 3:
                        current.setIcon(R.drawable.ic_connection_tour);
                        break;
                }
            }

            // The "more" row appears only for types 1 and 2. It is created once and reused, and
            // removed for any other type.
            PreferenceCategory statusGroup = (PreferenceCategory)findPreference("status");
            Preference more = statusGroup.findPreference(KEY_STATUS_MORE);
            if (connectionInfo.type == 1 ||
                    connectionInfo.type == 2) {
                if (more == null) {
                    more = new Preference(this);
                    more.setKey(KEY_STATUS_MORE);
                    more.setTitle(R.string.connection_status_more);
                    more.setOnPreferenceClickListener(this);
                    statusGroup.addPreference(more);
                }
            } else {
                if (more != null) {
                    statusGroup.removePreference(more);
                }
            }
        }
    }

	/**
	 * Rebuilds the history section from scratch on each call, so rows never pile up across
	 * redraws.
	 */
	private void setHistory (ConnectionInfo connectionInfo) {
		int size = mPinHistorys.size();

		PreferenceCategory historyGroup = (PreferenceCategory)findPreference("history");

		historyGroup.removeAll();

        addPinHistoryView(connectionInfo, historyGroup);
	}

    /**
     * The entry matching the connected account is skipped, but keys keep the original index. For
     * example, with three entries where index 1 is connected, the rows get history_item0 and
     * history_item2, and both still map back to their own entries.
     */
    private void addPinHistoryView (ConnectionInfo connectionInfo, PreferenceCategory historyGroup) {
        ArrayList<WidgetPreference> preferences = new ArrayList<>();
        for (int i = 0;i < mPinHistorys.size();i++) {
            PinInfo pinInfo = mPinHistorys.get(i);
            if (connectionInfo != null && connectionInfo.account != null &&
                    connectionInfo.account.equals(pinInfo.pincode)) {
                continue;
            }

            WidgetPreference history = new WidgetPreference(this);
            history.setKey(KEY_HISTORY_ITEM + i);
            history.setTitle(pinInfo.pincode);
            history.setSummary(pinInfo.name);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                history.setIcon(R.drawable.ic_connection_pin);
            }

            history.setWidgetLayoutResource(R.layout.preference_widget);

            history.setOnPreferenceClickListener(this);

            preferences.add(history);
        }

        // Up to 4 rows show as they are. With 5 or more, only the first 3 show, followed by a
        // "more" row. For example, 4 entries give 4 rows, and 5 give 3 rows plus "more".
        int viewNum, totalNum = preferences.size();
        if (totalNum == 0) {
            viewNum = 0;
            // An empty section is disabled and shows a single "nothing" row. The next rebuild with
            // entries enables it again.
            historyGroup.setEnabled(false);
            Preference nothing = new Preference(this);
            nothing.setKey(KEY_HISTORY_NOTHING);
            nothing.setTitle(R.string.connection_history_nothing);
            historyGroup.addPreference(nothing);
        } else {
            historyGroup.setEnabled(true);

            if (totalNum <= 4) {
                viewNum = totalNum;
            } else {
                viewNum = 3;
            }
        }
        for (int i = 0;i < viewNum;i++) {
            historyGroup.addPreference(preferences.get(i));
        }

        if (totalNum > 4) {
            Preference more = new Preference(this);
            more.setKey(KEY_HISTORY_MORE);
            more.setTitle(R.string.connection_history_more);
            more.setOnPreferenceClickListener(this);
            historyGroup.addPreference(more);
        }
    }

	// Removes the history entry whose key is stored in the clicked widget's tag
	public void onWidgetClick (View v) {
		// The tag is expected to be KEY_HISTORY_ITEM plus an index, so "history_item3" removes
		// entry 3. The length check makes sure at least one character follows the prefix.
		String tag = (String)v.getTag();
		if (tag != null) {
			if (tag.length() > KEY_HISTORY_ITEM.length() && tag.substring(0, KEY_HISTORY_ITEM.length()).equals(KEY_HISTORY_ITEM)) {
				String index = tag.substring(KEY_HISTORY_ITEM.length(), tag.length());
				mPinHistorys.remove(Integer.parseInt(index));
			}

			// Runs even when the tag didn't match, so the section is redrawn, the store rewritten
			// and a delete event logged either way.
			setHistory(mConnectionInfo);

			// Writes the whole remaining list back as a JSON array, in the format getPinHistorys
			// reads. commit writes synchronously.
			SharedPreferences sp = getSharedPreferences(PinLoginFragment.class.getName(), Context.MODE_PRIVATE);
			JSONArray jRoot = new JSONArray();
			for (PinInfo pinInfo : mPinHistorys) {
				jRoot.put(pinInfo.toJSONObject());
			}
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(PinInfo.class.getName(), jRoot.toString());
			edit.commit();

            Analytics.sendEvent(Category.LOGIN, Action.HISTORY_SERVER, "Delete", 0L);
		}
	}

	@Override
	public boolean onPreferenceClick (Preference preference) {
		String key = preference.getKey();
		if (key.equals(KEY_PIN_LOGIN)) {
            showProgress();
            mAuth = new PinAuth(mActivity, mAuthCallback);
            mAuth.authorize();
		} else if (key.equals(KEY_FACEBOOK_LOGIN)) {
            showProgress();
            mAuth = new FacebookAuth(mActivity, mAuthCallback);
            mAuth.authorize();

			Analytics.sendPageView(Screen.CONNECTION_FB_LOGIN);
		} else if (key.equals(KEY_GOOGLE_LOGIN)) {
            showProgress();
            mAuth = new GoogleAuth(mActivity, mAuthCallback);
            mAuth.authorize();

			Analytics.sendPageView(Screen.CONNECTION_GG_LOGIN);
        } else if (key.equals(KEY_TOUR_LOGIN)) {
            showProgress();
            mAuth = new TourAuth(mActivity, mAuthCallback);
            mAuth.authorize();

            Analytics.sendPageView(Screen.CONNECTION_TOUR_LOGIN);
        } else if (key.equals(KEY_CURRENT)) {
			CheckBoxPreference current = (CheckBoxPreference)preference;

			boolean status = current.isChecked();
			setRemoteDataEnabled(status);

            Analytics.sendEvent(Category.LOGIN, Action.STATUS, status ? "On" : "Off", 0L);
		} else if (key.equals(KEY_EMAIL_SEND)) {
			EmailSendDialog dialog = new EmailSendDialog();
			dialog.show(mActivity.getSupportFragmentManager(), EmailSendDialog.class.getName());
		} else if (key.equals(KEY_STATUS_MORE)) {
			Intent intent = new Intent(this, WrapperActivity.class);
			intent.putExtra(WrapperActivity.KEY_FRAGMENT_NAME, StatusMoreFragment.class.getName());
			Bundle args = new Bundle();
			// The status "more" row exists only when a type 1 or 2 connection is set, so
			// mConnectionInfo is non-null here.
			args.putString("ZCTOKEN", mConnectionInfo.zcToken);
			intent.putExtra(WrapperActivity.KEY_FRAGMENT_ARGUMENTS, args);

			// Request codes 60001 and 50001 pick the branches in onActivityResult.
			mActivity.startActivityForResult(intent, 60001);
		} else if (key.equals(KEY_HISTORY_MORE)) {
			Intent intent = new Intent(this, WrapperActivity.class);
			intent.putExtra(WrapperActivity.KEY_FRAGMENT_NAME, HistoryMoreFragment.class.getName());
			Bundle args = new Bundle();
			args.putParcelableArrayList("list", mPinHistorys);
			intent.putExtra(WrapperActivity.KEY_FRAGMENT_ARGUMENTS, args);
			mActivity.startActivityForResult(intent, 50001);
		} else {
			// Maps a history row back to its entry by the index in its key. Tapping the connected
			// account only shows a toast. A click event is logged for any key that reaches this
			// branch.
			if (key.length() > KEY_HISTORY_ITEM.length() && key.substring(0, KEY_HISTORY_ITEM.length()).equals(KEY_HISTORY_ITEM)) {
				String index = key.substring(KEY_HISTORY_ITEM.length(), key.length());
				PinInfo pinInfo = mPinHistorys.get(Integer.parseInt(index));
                if (mConnectionInfo != null && mConnectionInfo.account.equals(pinInfo.pincode)) {
                    Toast.makeText(mActivity, R.string.connection_message_already_connected, Toast.LENGTH_SHORT).show();
                } else {
                    connectHistory(pinInfo);
                }
			}

            Analytics.sendEvent(Category.LOGIN, Action.HISTORY_SERVER, "Click", 0L);
		}

		return false;
	}

	/**
	 * With no connection or service yet, the NullPointerException is caught and nothing is
	 * reported or refreshed. Otherwise the flag is saved, custom dimension 7 is set to "On" or
	 * "Off", and the service refreshes.
	 */
	private void setRemoteDataEnabled (boolean enable) {
		try {
            mConnectionInfo.enable = enable;
			mDataService.saveConnectionInfoState(mConnectionInfo);
		} catch (NullPointerException e) {
			return;
		}

		SparseArray<String> customDimensions = new SparseArray<>();
		customDimensions.put(7, enable ? "On" : "Off");
		Analytics.sendCustomDimension(customDimensions);

		mDataService.refresh();
	}

	/**
	 * The dialog must be showing before the task starts, because ConnectTask.onPostExecute ignores
	 * results when it isn't.
	 */
	private void connectHistory (PinInfo pinInfo) {
		showProgress();

		ConnectTask task = new ConnectTask(pinInfo);
		task.execute();
	}

    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // UiLifecycleHelper sees every result first, before the request-code checks.
        uiHelper.onActivityResult(requestCode, resultCode, data);

		// From the status screen, a returned server replaces the current one and rebinds, but only
		// if it differs.
		if (requestCode == 60001) {
			if (resultCode == Activity.RESULT_OK) {
				Server server = data.getParcelableExtra("server");
				if (!server.equals(mConnectionInfo.server)) {
                    mConnectionInfo.server = server;
					bindServer(mConnectionInfo);
				}
			}
		} else if (requestCode == 50001) {
			// A PIN picked from the full history list is reconnected. The second showProgress call
			// inside connectHistory finds the dialog by its tag and does not show it twice.
			if (resultCode == Activity.RESULT_OK) {
				showProgress();
				connectHistory((PinInfo)data.getParcelableExtra("pin_info"));
			}
		} else {
			// Any other code belongs to an auth flow. A non-OK result closes the progress dialog,
			// and an OK result goes on to the active Auth.
			if (resultCode != Activity.RESULT_OK) {
                dismissProgress();
			} else {
                if (mAuth != null) {
                    mAuth.onActivityResult(requestCode, resultCode, data);
                }
            }
		}
	}

	/**
	 * Opens the connector before giving it to the DataService, then makes this connection current.
	 * The history is re-read because the PIN list may have changed with this login. Status and
	 * history are redrawn for the new connection, and custom dimension 7 is reported as "On".
	 */
	private void bindServer (ConnectionInfo connectionInfo) {
		RemoteDataConnector rdc = new RemoteDataConnector(connectionInfo);
		rdc.open();
		mDataService.connectServer(rdc);

        mConnectionInfo = connectionInfo;

		mPinHistorys = getPinHistorys();

		setCurrentStatus(connectionInfo);
		setHistory(connectionInfo);

		SparseArray<String> customDimensions = new SparseArray<>();
		customDimensions.put(7, "On");
		Analytics.sendCustomDimension(customDimensions);
	}

	/**
	 * The request is deferred while paused or after onDestroy. Otherwise the tag lookup stops the
	 * same fragment instance from being shown twice, which would throw IllegalStateException.
	 */
	private void showProgress () {
		if (!isResumed || mProgressDialog == null) {
			hasPendingShowDialogRequest = true;
		} else {
			hasPendingShowDialogRequest = false;

			FragmentManager fm = mActivity.getSupportFragmentManager();

			ProgressDialogFragment oldOne = (ProgressDialogFragment)fm.findFragmentByTag(ProgressDialogFragment.class.getName());
			if (oldOne == null) {
				mProgressDialog.show(fm, ProgressDialogFragment.class.getName());
			}
		}
	}

	/**
	 * Deferred while paused, because a fragment transaction committed after onSaveInstanceState
	 * throws IllegalStateException. The dialog is removed by its tag, so whatever instance is
	 * showing gets closed.
	 */
	private void dismissProgress () {
		if (!isResumed) {
			hasPendingCancelDialogRequest = true;
		} else {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(ProgressDialogFragment.class.getName());
			if (fragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}

			hasPendingCancelDialogRequest = false;
		}
	}


	/**
	 * Asks for an email address and sends a link to it in the background. onDismiss logs "Ok" only
	 * if a send was started.
	 */
	public static class EmailSendDialog extends DialogFragment implements View.OnClickListener {

		private Activity mActivity;
		private EditText emailInput;
		private Thread mSendThread;

		@Override
		public void onAttach (Activity activity) {
			super.onAttach(activity);

			mActivity = activity;
		}

		@Override
		public Dialog onCreateDialog (Bundle savedInstanceState) {
			View dialogView = View.inflate(getActivity(), R.layout.dialog_input_email, null);
			emailInput = (EditText)dialogView.findViewById(R.id.email);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.connection_dialog_email_send_title);
			builder.setMessage(R.string.connection_dialog_email_send_description);
			builder.setView(dialogView);
			// Both buttons start with no listener. The positive button gets one later in the
			// posted runnable, because its view exists only once the dialog is shown. With its own
			// listener, an invalid address keeps the dialog open.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);

			final AlertDialog dialog = builder.create();

			// Posting waits until the input is attached, so the keyboard can be shown and the
			// positive button fetched.
			emailInput.post(new Runnable() {

				@Override
				public void run () {
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(emailInput, 0);

					Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					button.setOnClickListener(EmailSendDialog.this);

				}
			});

			return dialog;
		}

		@Override
		public void onStart () {
			super.onStart();

			Analytics.sendPageView(Screen.CONNECTION_SEND_LINK);
		}

		@Override
		public void onClick (View v) {
			final String email = emailInput.getText().toString();

			if (email.length() != 0 && email.matches("(.+)@(.+)\\.(.+)")) {

				// The network call runs off the UI thread, and its result is not reported back. A
				// non-null mSendThread is what onDismiss reads as a successful send.
				mSendThread = new Thread() {

					@Override
					public void run () {
						ApiConnector.sendLinkEmail(email);
					}
				};

				mSendThread.start();

				Toast.makeText(mActivity, R.string.connection_dialog_email_sending, Toast.LENGTH_SHORT).show();

				dismiss();
			} else {
				emailInput.setError(getString(R.string.error_email_format));
			}
		}

		@Override
		public void onDismiss (DialogInterface dialog) {
			super.onDismiss(dialog);

			// Clears the field and hides the keyboard, whichever button closed the dialog.
			emailInput.setText("");

			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

			Analytics.sendEvent(Category.LOGIN, Action.SEND_LINK, mSendThread == null ? "Cancel" : "Ok", 0L);
		}
	}


	/** Signs in with a PIN and gets the streaming servers; PinLoginFragment runs it too. */
	static class PinAuthTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Results of doInBackground: zero means success and negative values are failures.
		 * ConnectTask turns each failure into a different message.
		 */
		public static final int RESULT_OK = 0;
		public static final int RESULT_ERROR_PASSCODE = -1;
		public static final int RESULT_ERROR_PINCODE = -2;
		public static final int RESULT_ERROR_NO_SERVER = -3;
		public static final int RESULT_ERROR_NETWORK = -4;
        public static final int RESULT_ERROR_SERVER = -5;

		PinInfo pinInfo;
		String mZCToken;

        ArrayList<Server> mServers;

		PinAuthTask (PinInfo pinInfo) {
			this.pinInfo = pinInfo;
		}

		@Override
		protected Integer doInBackground (Void... param) {
			// Dashes are stripped from the PIN, so "123-456" is sent as "123456", and an empty
			// passcode is sent as null. On status "OK", exactly one streaming server must come
			// back, and the first four characters of its version must parse to a value above 3.24.
			// For example, "3.25.1" parses to 3.25 and passes, "3.24" fails with
			// RESULT_ERROR_NO_SERVER, and "3.2" is too short and throws, giving
			// RESULT_ERROR_SERVER.
			int ret = 0;
			String pincode = pinInfo.pincode.replaceAll("-", "");
			String passcode;
			try {
				if (pinInfo.passcode.length() > 0) {
					passcode = pinInfo.passcode;
				} else {
					passcode = null;
				}

				String strResult = RendezConnector.authenticateWithPin(App.sDeviceId, pincode, passcode);

				try {
					JSONObject jRoot = new JSONObject(strResult);
					String status = jRoot.getString("status");
					if (status.equals("OK")) {
						mZCToken = jRoot.getString("authToken");
                        mServers = new ArrayList<Server>();
                        RendezConnector.getStreamingServers(mZCToken, mServers);
						if (mServers.size() == 1) {
                            String version = mServers.get(0).version.substring(0, 4);
                            float vf = Float.parseFloat(version);

                            if (vf > 3.24f) {
                                ret = RESULT_OK;
                            } else {
                                ret = RESULT_ERROR_NO_SERVER;
                            }
						} else {
							ret = RESULT_ERROR_NO_SERVER;
						}
					} else if (status.equals("PIN_NOT_FOUND")) {
						ret = RESULT_ERROR_PINCODE;
					} else if (status.equals("PASSCODE_NOT_MATCHED")) {
						ret = RESULT_ERROR_PASSCODE;
					} else {
                        ret =  RESULT_ERROR_SERVER;
                    }
				} catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
					ret = RESULT_ERROR_SERVER;
				}
			} catch (NullPointerException e) {
				ret = RESULT_ERROR_NETWORK;
			}
			return ret;
		}
	}

	/**
	 * Inner, not static, so it can reach the activity's dialog, toasts and bindServer. Like the
	 * auth callback, it ignores the result once the dialog has been cancelled. Network and server
	 * errors just close the dialog with no message.
	 */
	private class ConnectTask extends PinAuthTask {

		ConnectTask (PinInfo pinInfo) {
			super(pinInfo);
		}

		@Override
		protected void onPostExecute (Integer result) {
			if (mProgressDialog != null && !mProgressDialog.isCancelled()) {
				dismissProgress();

				switch (result) {
					case RESULT_OK:
						// RESULT_OK means exactly one server was fetched, so index 0 is that
						// server.
						ConnectionInfo connectionInfo = new ConnectionInfo(pinInfo.pincode, mZCToken, null, 0, mServers.get(0));
						bindServer(connectionInfo);
						break;
					case RESULT_ERROR_PASSCODE:
						Toast.makeText(mActivity, R.string.pin_login_passcode_error, Toast.LENGTH_SHORT).show();
						break;
					case RESULT_ERROR_PINCODE:
						Toast.makeText(mActivity, R.string.pin_login_na_error, Toast.LENGTH_SHORT).show();
						break;
					case RESULT_ERROR_NO_SERVER:
						if (isResumed) {
							EmailSendDialog dialog = new EmailSendDialog();
							dialog.show(mActivity.getSupportFragmentManager(), EmailSendDialog.class.getName());
						}
						Toast.makeText(mActivity, R.string.pin_login_pcserver_error, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}
}
